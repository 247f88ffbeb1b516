/*
 * Holds a configuration reply as nested immutable data classes: an outer envelope with code and
 * status, a response with a total, and content with contact details, feedback details, time
 * strings and Android version data.
 */
package com.quavidor.saathi.model

data class ConfigResponse(
    val code: Int,
    val response: ResponseC,
    val status: String
) {
    data class ResponseC(
        val content: ContentC,
        val total: Int
    ) {
        data class ContentC(
            val app_version_android: AppVersionAndroid,
            val contact_us_text: String,
            val end_time: String,
            val feedback_email: String,
            val feedback_mobile: String,
            val start_time: String
        ) {
            /**
             * The version stays a raw String beside the mandatory flag, and no ordering or
             * comparison of versions is defined here.
             */
            data class AppVersionAndroid(
                val mandatory_update: Boolean,
                val version: String
            )
        }
    }
}
