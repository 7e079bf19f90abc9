package com.talsatix.shared.notify

/**
 * Immutable state for the Inbox sheet. Every feed event is a function on
 * this model that returns the updated model (or the same one when nothing
 * changes).
 */
data class InboxModel(
    /** What to render. */
    val phase: InboxPhase = InboxPhase.LOADING,
    /** The loaded rows, each id kept once. */
    val items: List<InboxItem> = emptyList(),
    /** Unread count. A failed load keeps it. */
    val unread: Int = 0,
    /** false once the last page came back short. */
    val hasMore: Boolean = false,
    val moreFailed: Boolean = false,
) {
    /**
     * This looks only at loaded rows, so it can be false while unread is above zero.
     */
    val hasUnread: Boolean get() = items.any { !it.read }

    /** A feed load landed. Resets moreFailed and keeps `unread`. */
    fun loaded(page: InboxPage) = copy(
        phase = InboxPhase.READY,
        items = page.items.distinctBy { it.id },
        hasMore = page.count >= 20,
        moreFailed = false,
    )

    /** A pagination append landed, joined by id. */
    fun appended(page: InboxPage): InboxModel {
        val have = items.mapTo(HashSet()) { it.id }
        // have.add returns false for an id already seen, so this drops rows already loaded and
        // repeats within the same page.
        val fresh = page.items.filter { have.add(it.id) }
        // hasMore follows page.count, not fresh.size, so a page of 20 rows that were all already
        // loaded still keeps paging.
        return copy(items = items + fresh, hasMore = page.count >= 20, moreFailed = false)
    }

    /** A load failed. Only an empty sheet shows the error; if rows already
     * exist, they stay visible and the model is unchanged. */
    fun failed(offline: Boolean) =
        if (items.isNotEmpty()) this
        else copy(
            phase = if (offline) InboxPhase.OFFLINE else InboxPhase.ERROR,
        )

    /** Appending a page failed: keep [items], light the footer retry strip. */
    fun moreFailed() = copy(moreFailed = true)

    /** Back to the spinner. A no-op once content exists. */
    fun loading() = if (items.isEmpty()) copy(phase = InboxPhase.LOADING) else this

    /** Per-row read flip. Returns SAME when the id is unknown or already read. */
    fun markedRead(id: String): InboxModel {
        val item = items.firstOrNull { it.id == id } ?: return this
        // Returning early keeps a repeated mark from lowering unread twice.
        if (item.read) return this
        return copy(
            items = items.map { if (it.id == id) it.copy(read = true) else it },
            unread = (unread - 1).coerceAtLeast(0),
        )
    }

    /** Marks every row read and clears the unread count. */
    fun allRead() = copy(items = items.map { it.copy(read = true) }, unread = 0)

    /** Removed. Unread drops only when the removed row was unread. */
    fun removed(id: String): InboxModel {
        // An unknown id leaves the model, and the unread count, untouched.
        val removed = items.firstOrNull { it.id == id } ?: return this
        return copy(
            items = items.filterNot { it.id == id },
            unread = if (removed.read) unread else (unread - 1).coerceAtLeast(0),
        )
    }

    /** Replaces the unread count; returns SAME when it is unchanged. */
    fun withUnread(count: Int) = if (count == unread) this else copy(unread = count)
}
