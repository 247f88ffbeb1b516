package com.quavidor.saathi.utility

/**
 * Keys and values shared by the app and its web service.
 */
object Constants {
    /**
     * The web service's base URL; the "saathi.api.url" system property points runs and tests at
     * another server.
     */
    val API_BASE_URL: String
        get() = System.getProperty("saathi.api.url") ?: "https://api.service.example/webservices/"

    // AppsFlyer conversion data key that carries "Organic" or "Non-organic"
    const val AF_STATUS = "af_status"

    // Referrer query keys
    const val UTM_SOURCE = "utm_source"
    const val UTM_CAMPAIGN = "utm_campaign"
    const val UTM_MEDIUM = "utm_medium"
    const val UTM_SRGM_CAMPAIGN = "utm_srgm_campaign"

    // Locale codes, since Locale(code) is built from them
    const val HINDI = "hi"
    const val ENGLISH = "en"

    /**
     * In milliseconds, so 2000 is two seconds.
     */
    const val SPLASH_TIME_OUT: Long = 2000

    // JSON keys and actions the web service reads
    const val post_key_access_token = "access_token"
    const val post_key_referrer = "referrer"
    const val post_key_language = "language"
    const val post_key_social_id = "social_id"
    const val post_key_user_type = "user_type"
    const val post_key_fcm = "fcm"
    const val post_key_config = "config"
}
