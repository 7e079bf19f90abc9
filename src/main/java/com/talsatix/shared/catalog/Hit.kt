package com.talsatix.shared.catalog

/**
 * File-private, so no code outside this file can use it.
 */
private data class Hit(
    val span: Int,
    val start: Int,
    val end: Int,
    val seconds: Long,
    val atStart: Boolean,
)
