/*
 * Payload holding only the user id, typed as an Int.
 */
package com.quavidor.saathi.model

data class FcmContent(
    val user_id: Int
)
