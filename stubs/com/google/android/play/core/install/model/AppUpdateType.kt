// Stand-in for Play Core in-app updates (com.google.android.play.core.install.model): the kinds of
// update flow.
package com.google.android.play.core.install.model

object AppUpdateType {
    const val FLEXIBLE = 0
    const val IMMEDIATE = 1
}
