package com.talsatix.shared.catalog

/** A genre tag on a book detail page (name + slug). */
data class BookGenre(val id: String, val name: String, val slug: String, val isPrimary: Boolean)
