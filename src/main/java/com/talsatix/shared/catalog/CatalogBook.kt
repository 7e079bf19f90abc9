package com.talsatix.shared.catalog

/**
 * One audiobook from the catalog — the LIST projection (cover + identity + chapter count).
 * Chapters and details are in the detail projection ([BookPage]).
 */
data class CatalogBook(
    val id: String, val slug: String, val title: String,
    val cover: String? = null, val author: String? = null,
    val chapterCount: Int = 0,
)
