package com.quavidor.saathi.model

/**
 * Holds FcmContent together with a total count.
 */
data class FcmResponseBody(
    val content: FcmContent,
    val total: Int
)
