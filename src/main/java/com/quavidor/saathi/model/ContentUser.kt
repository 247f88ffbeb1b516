/*
 * Wraps a single User as the content payload of a reply.
 */
package com.quavidor.saathi.model

data class ContentUser(
    val user: User,
)
