package com.quavidor.saathi.model

/**
 * All three fields are typed String, user_id included, unlike FcmContent.
 */
data class LogoutContent(
    val user_id: String,
    val session_id: String,
    val last_login: String
)
