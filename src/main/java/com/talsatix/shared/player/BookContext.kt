package com.talsatix.shared.player

/** The persisted audiobook-context key (the setting the queue seed/restore reads). */
public const val QUEUE_CONTEXT_KEY: String = "queue.context.v1"

public const val MAX_CONTEXT_STORED: Int = 500

/**
 * The audiobook book a play implies in book-context mode: a multi-chapter, single-book
 * list. `null` means it's just a plain play.
 */
public fun isBookContextPlay(items: List<PlayableItem>, index: Int): String? {
    // Needs at least two items and an index inside the list; otherwise it is a plain play.
    if (items.size <= 1 || index !in items.indices) return null
    if (items.any { it.kind != PlayableKind.AUDIOBOOK_CHAPTER }) return null
    // A chapter with no ref or parentId can't name a book, so the play stays plain.
    val book = items.first().ref?.parentId ?: return null
    return if (items.all { it.ref?.parentId == book }) book else null
}

/**
 * How the queue looks after a user starts playback inside book-context mode.
 *
 * The resulting list is `[play head] + [remaining chapters after the head] + [surviving
 * user section] + [surviving tail]`, and `index` always starts at 0.
 *
 * Displacement order, when [max] would overflow: the remaining context chapters give up
 * first, then the tail, then user additions. The played head never gives way.
 */
public fun playInContextOp(
    list: List<PlayableItem>,
    index: Int,
    tail: LibraryTail,
    chapters: List<PlayableItem>,
    start: Int,
    max: Int = MAX_CONTEXT_STORED,
): ContextPlay {
    // Chapters must be non-empty; an out-of-range start snaps to the first or last chapter.
    val at = start.coerceIn(0, chapters.lastIndex)
    val head = chapters[at]
    val ids = chapters.mapTo(HashSet()) { it.id }
    // Items already behind the playhead fall off; only the surviving queue section carries forward.
    val after =
        list.drop(index + 1).filter { it.id !in ids && queueAccepts(it) }
    val user = after.filter { !tail.isTail(it.id) && !tail.isContext(it.id) }.distinctBy { it.id }
    val oldTail = after.filter { tail.isTail(it.id) }.distinctBy { it.id }
    val context = chapters.drop(at + 1).distinctBy { it.id }
    // One slot is reserved for the head. Example: max 5 with 3 context, 2 user and 1 tail gives
    // room 4 and over 2, so two context chapters go, leaving 5 items.
    val room = (max - 1).coerceAtLeast(0)
    var over = (context.size + user.size + oldTail.size - room).coerceAtLeast(0)
    val cutContext = minOf(over, context.size); over -= cutContext
    val cutTail = minOf(over, oldTail.size); over -= cutTail
    val keptContext = context.dropLast(cutContext)
    val keptTail = oldTail.dropLast(cutTail)
    val keptUser = user.dropLast(over)
    return ContextPlay(
        items = listOf(head) + keptContext + keptUser + keptTail,
        index = 0,
        contextIds = keptContext.map { it.id },
        tailIds = keptTail.mapTo(LinkedHashSet()) { it.id },
    )
}

/**
 * Layout for the persisted book-context setting: line 0 is the book id, each
 * following line is one [encodePlayable] form, separated by newlines.
 */
public fun encodeContextSetting(bookId: String, items: List<PlayableItem>): String =
    (listOf(bookId) + items.take(MAX_CONTEXT_STORED).map(::encodePlayable)).joinToString("\n")

/**
 * The restore-time inverse of [encodeContextSetting]. Lines that fail to decode are
 * dropped; null when nothing usable remains.
 */
public fun decodeContextSetting(text: String?): ContextSetting? {
    if (text.isNullOrBlank()) return null
    val lines = text.split('\n')
    // A blank book line leaves nothing to match chapters against, so restore yields null.
    val book = lines.first().trim().ifEmpty { return null }
    // The cap counts raw lines before decoding, so lines that fail to decode still use up slots.
    val items = lines.drop(1).take(MAX_CONTEXT_STORED).mapNotNull(::decodePlayable)
        // Only same-book audiobook chapters may resume as context.
        .filter { it.kind == PlayableKind.AUDIOBOOK_CHAPTER && it.ref?.parentId == book }
    return if (items.isNotEmpty()) ContextSetting(book, items) else null
}
