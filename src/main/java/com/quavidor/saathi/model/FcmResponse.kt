package com.quavidor.saathi.model

/**
 * Envelope for the FCM call; the payload sits in Response1.
 */
data class FcmResponse(
    val code: Int,
    val response: Response1,
    val status: String
)
