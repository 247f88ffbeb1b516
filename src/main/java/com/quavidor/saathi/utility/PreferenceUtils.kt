/*
 * Wraps one private SharedPreferences file; each property reads through get, which turns a missing
 * key into "", and writes through put, whose apply() updates memory at once and writes to disk in
 * the background.
 */
package com.quavidor.saathi.utility

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings and session, each a String that reads "" when unset.
 */
class PreferenceUtils(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("saathi_prefs", Context.MODE_PRIVATE)

    var language: String
        get() = get("language")
        set(value) = put("language", value)

    var referrerDetails: String
        get() = get("referrer_details")
        set(value) = put("referrer_details", value)

    var config: String
        get() = get("config")
        set(value) = put("config", value)

    var userDetail: String
        get() = get("user_detail")
        set(value) = put("user_detail", value)

    var internalNotification: String
        get() = get("internal_notification")
        set(value) = put("internal_notification", value)

    var fcmToken: String
        get() = get("fcm_token")
        set(value) = put("fcm_token", value)

    /**
     * Forgets the stored user, so the next launch goes to login.
     */
    fun setUserLogout() {
        // Only user_detail is removed; language, config, referrer, the stored notification and the
        // FCM token stay.
        prefs.edit().remove("user_detail").apply()
    }

    /**
     * Never returns null, so callers test stored values with isEmpty() rather than a null check.
     */
    private fun get(key: String): String = prefs.getString(key, "") ?: ""

    private fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
