@file:JvmName("LibraryTailKt")

package com.talsatix.shared.player

/**
 * Appends the tail behind the user's own queue, bounded to 500 items in total.
 *
 * The user's list is kept as it is; only tail items accepted by [queueAccepts], not already in the user's
 * queue, and distinct by id are added. The returned cue carries the ids of the added items.
 */
fun chooseResume(
    user: List<PlayableItem>,
    index: Int,
    tail: List<PlayableItem>,
): ResumeCue? {
    // Seeding with the user's ids makes `add` return false for tail items already queued and for
    // repeats within the tail.
    val occupied = user.mapTo(HashSet()) { it.id }
    // Room left under the 500 cap, never negative. For example, 498 user items allow at most 2
    // tail items.
    val budget = (MAX_QUEUE - user.size).coerceAtLeast(0)
    val added =
        tail.filter { queueAccepts(it) && occupied.add(it.id) }
            .take(budget)
    // An empty user queue still gets the tail, starting at index 0.
    if (user.isEmpty()) return if (added.isEmpty()) null else ResumeCue(added, 0, added.map { it.id }.toSet())
    return ResumeCue(user + added, index, added.map { it.id }.toSet())
}
