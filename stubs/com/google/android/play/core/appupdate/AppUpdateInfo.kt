// Stand-in for Play Core in-app updates (com.google.android.play.core.appupdate): what the store
// says about updates for this app. An update type is allowed only while an update is available.
package com.google.android.play.core.appupdate

import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo internal constructor(
    val packageName: String,
    private val availability: Int
) {

    fun updateAvailability(): Int = availability

    fun isUpdateTypeAllowed(type: Int): Boolean =
        availability == UpdateAvailability.UPDATE_AVAILABLE &&
            (type == AppUpdateType.IMMEDIATE || type == AppUpdateType.FLEXIBLE)
}
