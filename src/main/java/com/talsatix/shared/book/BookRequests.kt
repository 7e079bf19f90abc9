package com.talsatix.shared.book

/**
 * The cache key for a per-book request: the slug lowercased under a `book.` prefix.
 */
fun bookKey(slug: String): String = "book.${slug.lowercase()}"
