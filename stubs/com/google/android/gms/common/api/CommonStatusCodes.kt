// Stand-in for Play services base (com.google.android.gms.common.api): the status codes the app
// compares activity results and SMS retriever statuses against.
package com.google.android.gms.common.api

object CommonStatusCodes {
    const val SUCCESS = 0
    const val TIMEOUT = 15
}
