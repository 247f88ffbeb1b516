/*
 * Pairs a LogoutContent with a total count, and nothing here checks one against the other.
 */
package com.quavidor.saathi.model

data class LogoutResponse(
    val content: LogoutContent,
    val total: Int
)
