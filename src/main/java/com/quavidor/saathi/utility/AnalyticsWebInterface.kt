/*
 * Both bridge methods pass straight to FirebaseAnalytics; only logEvent converts its argument, a
 * JSON object string, into a Bundle through bundleFromJson.
 */
package com.quavidor.saathi.utility

import android.app.Application
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

/**
 * Exposed to the web page as "AnalyticsWebInterface": the page's events and user properties
 * reach Firebase Analytics.
 */
class AnalyticsWebInterface(application: Application) {
    private val analytics = FirebaseAnalytics.getInstance(application)

    @JavascriptInterface
    fun logEvent(name: String, jsonParams: String?) {
        analytics.logEvent(name, bundleFromJson(jsonParams))
    }

    @JavascriptInterface
    fun setUserProperty(name: String, value: String?) {
        analytics.setUserProperty(name, value)
    }

    private fun bundleFromJson(json: String?): Bundle {
        val result = Bundle()
        // Null or "" gives an empty Bundle; any other text that is not a JSON object makes the
        // JSONObject constructor throw JSONException.
        if (json.isNullOrEmpty()) return result
        val jsonObject = JSONObject(json)
        for (key in jsonObject.keys()) {
            // Values map by their runtime type: {"q":2} stores an Int, {"q":2.5} a Double, while
            // nested objects, arrays and JSON null fall to the last branch and are stored as their
            // string form.
            when (val value = jsonObject.get(key)) {
                is String -> result.putString(key, value)
                is Int -> result.putInt(key, value)
                is Long -> result.putLong(key, value)
                is Double -> result.putDouble(key, value)
                is Boolean -> result.putBoolean(key, value)
                else -> result.putString(key, value.toString())
            }
        }
        return result
    }
}
