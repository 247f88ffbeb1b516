// Stand-in for Play Core in-app updates (com.google.android.play.core.appupdate): creates the
// AppUpdateManager for a context.
package com.google.android.play.core.appupdate

import android.content.Context

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context): AppUpdateManager =
        AppUpdateManager(context.applicationContext ?: context)
}
