package com.quavidor.saathi.model

/**
 * Envelope for the FCM call; the payload sits in FcmResponseBody.
 */
data class FcmResponse(
    val code: Int,
    val response: FcmResponseBody,
    val status: String
)
