package com.talsatix.shared.book

import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.catalog.chapterPlayables
import com.talsatix.shared.store.StoredPosition

/**
 * The book page's pure logic: which chapter to resume and where, built on the
 * shared `chapterPlayables` helper so the chapter set and order match the
 * player's playables.
 */

/** Show the hero resume affordance only once there's real resume-worthy progress. */
const val BOOK_FRESH_MS: Long = 1_000L

/**
 * The book's stored resume point resolved to its chapter — null when nothing
 * is stored, or when the stored chapter isn't among the book's playables.
 */
fun bookResume(
    book: BookPage,
    stored: StoredPosition?,
): BookResume? {
    val input = stored?.input ?: return null
    val chapters = chapterPlayables(book, 0)
    // chapterId first; fall back to chapterNumber. Neither → null.
    var index =
        if (input.chapterId != null) {
            chapters.indexOfFirst { it.ref?.id == input.chapterId }
        } else {
            -1
        }
    // This also runs when a chapterId was stored but matched no chapter, so a stale id can still
    // resolve by number.
    if (index < 0) {
        val number = input.chapterNumber ?: return null
        index = chapters.indexOfFirst { it.ref?.chapterNumber == number }
    }
    if (index < 0) return null
    val ref = chapters[index].ref ?: return null
    // A chapter matched by id but lacking a chapter number yields null, since sectionNumber needs
    // one.
    val number = ref.chapterNumber ?: return null
    return BookResume(
        chapterIndex = index,
        sectionNumber = number.toInt(),
        positionMs = input.positionMs.coerceAtLeast(0),
    )
}

/** The resume point worth showing: null for none, or for one still on the
 * first chapter below the [BOOK_FRESH_MS] threshold. */
fun bookResumeToShow(resume: BookResume?): BookResume? =
    resume?.takeIf { it.chapterIndex != 0 || it.positionMs >= BOOK_FRESH_MS }

/**
 * PLAY and CHAPTERS appear together, only when the book has playables; HERO and SITE are always
 * present.
 */
fun bookSections(book: BookPage): List<BookSection> {
    val playable = chapterPlayables(book, 0).isNotEmpty()
    return buildList {
        add(BookSection.HERO)
        if (playable) add(BookSection.PLAY)
        if (book.description != null) add(BookSection.ABOUT)
        if (playable) add(BookSection.CHAPTERS)
        add(BookSection.SITE)
    }
}

/**
 * Book-level listen progress: the seconds of all chapters before the resume
 * chapter plus the position within it, over the summed runtime. Null while
 * any chapter's duration is unknown, when the resume chapter is out of range,
 * or when the total is not positive; the result is clamped to 0...1.
 */
fun bookProgress(chapterSeconds: List<Int?>, resume: BookResume): Float? {
    if (resume.chapterIndex !in chapterSeconds.indices) return null
    if (chapterSeconds.any { it == null }) return null
    // The sum is a Long so that many long chapters cannot overflow Int.
    val total = chapterSeconds.sumOf { it!!.toLong() }
    if (total <= 0) return null
    var elapsed = (0 until resume.chapterIndex).sumOf { chapterSeconds[it]!!.toLong() }
    // Whole seconds, capped at the chapter length: chapters [600, 300], index 1 at 400500 ms gives
    // 600 + 300 of 900, which is 1.0.
    elapsed += (resume.positionMs / 1000).coerceIn(0, chapterSeconds[resume.chapterIndex]!!.toLong())
    return (elapsed.toFloat() / total).coerceIn(0f, 1f)
}
