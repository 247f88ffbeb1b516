// Stand-in for Play Core in-app updates (com.google.android.play.core.appupdate): asks the store
// about updates for this app. There is no store here, so every answer is UPDATE_NOT_AVAILABLE and
// no update flow can start.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

class AppUpdateManager internal constructor(private val context: Context) {

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Task(
            AppUpdateInfo(context.packageName, UpdateAvailability.UPDATE_NOT_AVAILABLE),
            null
        )

    /**
     * Returns whether the update flow started; false unless the info allows this update type.
     */
    fun startUpdateFlowForResult(
        info: AppUpdateInfo,
        type: Int,
        activity: Activity,
        requestCode: Int
    ): Boolean {
        if (!info.isUpdateTypeAllowed(type)) {
            Log.d(TAG, "update type $type not allowed for ${info.packageName}")
            return false
        }
        // Only a store can run the update flow, and none is reachable from here.
        return false
    }

    companion object {
        private const val TAG = "AppUpdateManager"
    }
}
