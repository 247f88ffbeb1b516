/*
 * Wraps a UserResponse with a numeric code and a status string.
 */
package com.quavidor.saathi.model

data class UserDetails(
    val code: Int,
    val response: UserResponse,
    val status: String
)
