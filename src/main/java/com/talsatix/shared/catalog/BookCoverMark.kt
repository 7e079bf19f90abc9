package com.talsatix.shared.catalog

/// A parsed cover mark: the link without its mark, the cover's kind, and the
/// id, title and optional author a plate is drawn from.
data class BookCoverMark(
    val url: String,
    val kind: BookCoverKind,
    val id: String,
    val title: String,
    val author: String?
)
