package com.talsatix.shared.feed

/** A show as parsed from a feed. */
data class ParsedShow(
    val title: String,
    val description: String,
    val author: String,
    val imageUrl: String,
    val website: String,
    val language: String,
    val categories: List<String>,
    val contentType: String,
)
