package com.talsatix.shared.catalog

/// A book's chapter.
///
/// [sectionNumber] is the chapter's position in the book. [listenUrl] is the
/// chapter's audio locator; [playtimeSeconds] is absent when unknown.
data class BookChapter(
    val id: String,
    val title: String,
    val listenUrl: String,
    val sectionNumber: Int,
    val playtimeSeconds: Int? = null
)
