/*
 * Pairs one ContentUser with an integer total count.
 */
package com.quavidor.saathi.model

data class UserResponse(
    val content: ContentUser,
    val total: Int
)
