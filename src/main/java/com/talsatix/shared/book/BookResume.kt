package com.talsatix.shared.book

/** A resolved play-from point on a book. */
data class BookResume(
    val chapterIndex: Int,
    /** The chapter number of the chapter at [chapterIndex]. */
    val sectionNumber: Int,
    val positionMs: Long,
)
