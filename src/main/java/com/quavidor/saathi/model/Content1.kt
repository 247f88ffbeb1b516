package com.quavidor.saathi.model

/**
 * Carries only the user id in the FCM response body.
 */
data class Content1(
    val user_id: Int
)
