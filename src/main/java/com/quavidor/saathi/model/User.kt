/*
 * Holds a user's device, session, language and phone identifiers; fcm_id, fcm_token and web_url
 * can change after construction.
 */
package com.quavidor.saathi.model

data class User(
    val device_id: String,
    val user_id: Int,
    val session_id: String,
    val lang: String,
    var fcm_id: String = "",
    var fcm_token: String = "",
    var web_url: String = "",
    val phone: String
)
