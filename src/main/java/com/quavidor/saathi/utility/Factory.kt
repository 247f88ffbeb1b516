package com.quavidor.saathi.utility

import android.annotation.SuppressLint
import android.provider.Settings
import android.util.Base64
import com.google.gson.Gson
import com.quavidor.saathi.SaathiApplication
import com.quavidor.saathi.model.User

/**
 * Device, header and stored-user values the API client and the screens read.
 */
object Factory {
    const val APIKey = "YOUR_SAATHI_API_KEY"

    /**
     * Recomputed on every read, as "Basic " followed by the Base64 of "saathi:" plus APIKey.
     */
    val authorization: String
        get() = "Basic " + encode("saathi:$APIKey")

    val deviceId: String
        get() = hardwareId()

    /**
     * The device's ANDROID_ID, or "" before the application is created.
     */
    @SuppressLint("HardwareIds")
    fun hardwareId(): String {
        val app = SaathiApplication.getInstance() ?: return ""
        return Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * NO_WRAP keeps the output on one line. The default flags would insert line breaks, which do
     * not belong inside a header value.
     */
    fun encode(value: String): String =
        Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /**
     * The stored user, read anew on each access; null when none is stored.
     */
    val user: User?
        get() {
            // Unset or cleared details give null. The JSON is parsed on every access, so a stored
            // change shows at once, and malformed JSON throws from Gson.
            val detail = SaathiApplication.getInstance()?.prefs?.userDetail
            if (detail.isNullOrEmpty()) return null
            return Gson().fromJson(detail, User::class.java)
        }

    fun getAppVersion(): String {
        val app = SaathiApplication.getInstance() ?: return ""
        // A null versionName gives "".
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }
}
