package com.talsatix.shared.player

/**
 * Which part of the queue is the AUTO library tail rather than something
 * the user actually queued, plus the rest of the origin book the current
 * episode came from.
 *
 * A tail item is ordered exactly like a user queue item and PLAYS the same;
 * it is only REMEMBERED differently: it is left out of what is saved. The
 * playable list alone cannot tell the two apart, so the origin is kept here
 * as a set of ids.
 */
class LibraryTail {

    /** video ids that arrived as AUTO library tail and are still in it */
    private val marked = HashSet<String>()

    /** of those, ids the user promoted/queued themselves since */
    private val promoted = HashSet<String>()

    /** The book whose rest is kept in [context]; null when there is none. */
    var contextBook: String? = null
        private set

    /** Ids of that rest. */
    val context = LinkedHashSet<String>()

    fun isContext(id: String): Boolean = id in context

    /**
     * Replaces the remembered origin book with `ids`. These ids stop
     * counting as tail or as promoted.
     */
    fun markContext(bookId: String, ids: Collection<String>) {
        context.clear(); context.addAll(ids)
        contextBook = if (context.isEmpty()) null else bookId
        // Ids of the book are taken out of the tail and out of the promotions, so the two sets
        // don't overlap.
        marked.removeAll(context); promoted.removeAll(context)
    }

    /** Forget the stashed origin book. */
    fun dropContext() { context.clear(); contextBook = null }

    /** The origin book's rest after `index`, read off the ordered list. */
    fun contextIds(list: List<PlayableItem>, index: Int): Set<String> =
        list.drop(index + 1).filter { isContext(it.id) }.mapTo(LinkedHashSet()) { it.id }

    /** The same read off plain ids. */
    fun contextIdsOf(ids: List<String>, index: Int): Set<String> =
        ids.drop(index + 1).filterTo(LinkedHashSet(), ::isContext)

    /**
     * An entry point names a book: if it is a DIFFERENT one than the
     * remembered book, the earlier book's leftover rest is dropped.
     * Empty `ids` change nothing.
     */
    fun observeContext(bookId: String, ids: Collection<String>) {
        if (ids.isEmpty()) return
        // A different book replaces the old rest; the same book adds to it.
        if (contextBook != bookId) context.clear()
        contextBook = bookId; context.addAll(ids)
        marked.removeAll(context)
    }

    /** Is this id still sitting in the auto tail? — what must never be saved. */
    fun isTail(id: String): Boolean = id in marked && id !in promoted

    /**
     * The user acted on this item. It leaves the origin book's rest, or,
     * if it is a tail item, becomes theirs. Returns true when that changes
     * anything.
     */
    fun promote(id: String): Boolean =
        if (context.remove(id)) {
            // Keeps `contextBook` null exactly when `context` is empty.
            if (context.isEmpty()) contextBook = null
            true
        } else {
            // Only a marked id can be promoted; `add` gives false when it already was, so a repeat
            // reports no change.
            id in marked && promoted.add(id)
        }

    /** Forget the tail, the promotions and the origin book. */
    fun reset() { marked.clear(); promoted.clear(); dropContext() }

    /** The auto-tail ids after a position, read off the list. */
    fun tailIds(list: List<PlayableItem>, index: Int): Set<String> =
        list.drop(index + 1).filter { isTail(it.id) }.mapTo(LinkedHashSet()) { it.id }

    // -- pure ordering arithmetic -------------------------------------------

    /** The part of the queue the auto tail never touches. */
    fun userPart(list: List<PlayableItem>, index: Int): List<PlayableItem> =
        list.filterIndexed { i, p -> i <= index || (!isTail(p.id) && !isContext(p.id)) }

    /**
     * The full order the user should see: their queue, then the auto
     * tail. Items already sitting at or before `index` stay where they
     * are — this splices the tail, it never reorders.
     *
     * The BOOK goes in front of the tail but BEHIND anything the user
     * queued that sat before it in the list, and behind `playNext` items.
     */
    fun withTail(
        user: List<PlayableItem>,
        list: List<PlayableItem>,
        index: Int,
        /** Ids that ask to be heard next, ahead of the book. */
        playNext: Set<String> = emptySet(),
    ): List<PlayableItem> {
        val have = user.map { it.id }.toHashSet()
        val tail = list.drop(index + 1).filter { isTail(it.id) && it.id !in have }
        val ctx = list.drop(index + 1).filter { isContext(it.id) && it.id !in have }
        // Without a book, the tail simply goes after the user part.
        if (ctx.isEmpty()) return user + tail

        // The book lands after every leading user item that is a play-next
        // item or sat ahead of the book in the list.
        val after = list.drop(index + 1)
        // Only non-tail items between `index` and the first book item count as sitting ahead of
        // the book. Example: after [u1, t1, c1, u2] takes [u1, t1] and keeps {u1}. A missing book
        // item gives an empty set.
        val beforeCtx = after.take(after.indexOfFirst { isContext(it.id) }
            .let { if (it < 0) 0 else it })
            .filter { !isTail(it.id) }.map { it.id }.toHashSet()
        // Starts right after the current item, capped at `user.size` when `index` is at or past
        // the end.
        var at = (index + 1).coerceAtMost(user.size)
        // Stops at the first user item that is neither play-next nor ahead of the book, so later
        // user items go behind the book.
        while (at < user.size && (user[at].id in playNext || user[at].id in beforeCtx)) at++
        return user.take(at) + ctx + user.drop(at) + tail
    }

    /** What goes into storage: the list without the auto tail or the
     *  origin book's rest. */
    fun forSave(list: List<PlayableItem>): List<PlayableItem> =
        list.filterNot { isTail(it.id) || isContext(it.id) }

    /**
     * A fresh set of source items arrived for the part of the list NOT
     * owned by the auto tail.
     *
     * Returns the new full list, or null when the ids come out the same
     * as before.
     */
    fun replace(list: List<PlayableItem>, index: Int, items: List<PlayableItem>): List<PlayableItem>? {
        // Everything up to the last non-tail item after `index` is kept.
        val lastUser = list.indices
            .lastOrNull { it > index && !isTail(list[it].id) } ?: index
        // Keeps the current item and any tail items mixed in before the last user item.
        val keep = list.take(lastUser + 1)

        val have = keep.map { it.id }.toHashSet()
        // Ids already kept are skipped, and duplicate ids in `items` keep their first occurrence.
        val fresh = items.filter { it.id !in have }.distinctBy { it.id }
        val next = keep + fresh
        // Only the id order is compared; null tells the caller nothing changed.
        if (next.map { it.id } == list.map { it.id }) return null

        // What was dropped is no longer owned by anyone. What arrives now
        // is tail until the user says otherwise.
        val freshIds = fresh.map { it.id }.toHashSet()
        // Dropped items that do not come back lose their tail and promoted state.
        list.drop(lastUser + 1).forEach {
            if (it.id !in freshIds) { marked.remove(it.id); promoted.remove(it.id) }
        }
        // Items that arrive again are marked as tail once more and lose any earlier promotion.
        fresh.forEach { marked.add(it.id); promoted.remove(it.id) }
        return next
    }

    // -- engine callbacks ------------------------------------------------------

    /** Remember which ids arrived as the auto tail. */
    fun observe(markedIds: Collection<String>) { marked.addAll(markedIds) }

    /** Keep only the ids in `present`, every other id undone. */
    fun retain(present: Set<String>) {
        marked.retainAll(present); promoted.retainAll(present)
        context.retainAll(present)
        // Same rule: an emptied rest forgets its book.
        if (context.isEmpty()) contextBook = null
    }

    /** The auto-tail ids after `index`. */
    fun tailIdsOf(ids: List<String>, index: Int): Set<String> =
        ids.drop(index + 1).filterTo(LinkedHashSet(), ::isTail)

    /**
     * Every tail item after `index` that sits before the last user item
     * has been passed over and is the user's. Returns the ids whose
     * promotion changed anything.
     */
    fun promoteInOrder(ids: List<String>, index: Int): Set<String> {
        // With no user item after `index` there is nothing to pass over, so nothing is promoted.
        val lastUser = ids.indices.lastOrNull { it > index && !isTail(ids[it]) } ?: return emptySet()
        return ids.indices
            .filter { it > index && it < lastUser && isTail(ids[it]) }
            .map { ids[it] }
            .filter(::promote)
            .toSet()
    }

    /**
     * Add an item to the user's queue. At END the auto tail is invisible
     * to placement: the item goes in front of the first tail item instead
     * of behind the tail.
     */
    fun enqueue(
        ids: List<String>, index: Int, id: String, where: QueueWhere,
    ): EnqueueOp {
        val op = enqueueOp(ids, index, id, where)
        if (where != QueueWhere.END) return op
        val firstTail = ids.indices
            .firstOrNull { it > index && ids[it] != id && isTail(ids[it]) } ?: return op
        val from = when (op) {
            // An insert drops in FRONT of the tail.
            is EnqueueOp.Insert -> return EnqueueOp.Insert(firstTail)
            is EnqueueOp.Move -> op.from
            is EnqueueOp.Unchanged -> op.at
            is EnqueueOp.Refused -> return op
        }
        // Removing the item first shifts the tail one up when it sat before it.
        val to = if (from < firstTail) firstTail - 1 else firstTail
        return if (to == from) EnqueueOp.Unchanged(from) else EnqueueOp.Move(from, to)
    }

    /** Mark the items as auto tail, undoing any promotion. */
    fun markAll(items: List<PlayableItem>) {
        items.forEach { marked.add(it.id); promoted.remove(it.id) }
    }
}
