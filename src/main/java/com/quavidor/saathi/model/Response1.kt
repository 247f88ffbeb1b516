package com.quavidor.saathi.model

/**
 * Holds Content1 together with a total count.
 */
data class Response1(
    val content: Content1,
    val total: Int
)
