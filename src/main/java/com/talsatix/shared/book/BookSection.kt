package com.talsatix.shared.book

/**
 * The book page's vertical section order; see `bookSections` for which
 * sections are present for a given book.
 */
enum class BookSection { HERO, PLAY, ABOUT, CHAPTERS, SITE }
