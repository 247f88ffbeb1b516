/*
 * Outer logout envelope with code and status around a LogoutResponse, laid out the same way as
 * FcmResponse.
 */
package com.quavidor.saathi.model

data class LogoutResultResponse(
    val code: Int,
    val response: LogoutResponse,
    val status: String
)
