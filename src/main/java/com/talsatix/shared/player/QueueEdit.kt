package com.talsatix.shared.player

import com.talsatix.shared.store.QueueEntry
import com.talsatix.shared.store.RecordKind

/**
 * How close to its end (in ms) the current item counts as finished when
 * something else is started now: a finished item is not requeued.
 */
const val FINISHED_TAIL_MS = 30000L

/**
 * Decides an enqueue on an id-keyed source list: inserting a NEW id
 * at an index, MOVING a present id, or [EnqueueOp.Unchanged] when it is already
 * there. Refused when the id is the current item or the queue is full.
 *
 * @param ids the current queue order as stable ids
 * @param current the playing index
 * @param id the item being enqueued
 * @param where NEXT (right after current) or END (played last)
 * @param max the queue-length cap
 */
fun enqueueOp(ids: List<String>, current: Int, id: String, where: QueueWhere,
              max: Int = MAX_QUEUE): EnqueueOp {
  val existing = ids.indexOf(id)
  if (existing >= 0 && existing == current) return EnqueueOp.Refused(EnqueueResult.CURRENT)
  // A present id is moved rather than added, so it does not count toward the cap; moving an item
  // inside a full queue of 500 still succeeds.
  val resulting = ids.size - if (existing >= 0) 1 else 0
  if (resulting >= max) return EnqueueOp.Refused(EnqueueResult.FULL)
  if (existing < 0) return EnqueueOp.Insert(if (where == QueueWhere.NEXT) current + 1 else ids.size)
  // The index the item would occupy once current is untouched: removing an
  // ENTRY BEFORE the current shifts the current entry itself down one.
  val currentAfter = if (existing < current) current - 1 else current
  // After the item is removed the list holds size - 1 entries, so index size - 1 is the tail.
  val to = if (where == QueueWhere.NEXT) currentAfter + 1 else ids.size - 1
  // For example, ids [a,b,c,d] with current 2 and id a at NEXT gives currentAfter 1 and to 2,
  // producing [b,c,a,d].
  return if (to == existing) EnqueueOp.Unchanged(existing) else EnqueueOp.Move(existing, to)
}

/**
 * Applies an op computed over ids to a list of items, so the list changes
 * exactly as the id walk planned.
 */
fun <T> applyEnqueue(list: List<T>, op: EnqueueOp, item: T): List<T> = when (op) {
  is EnqueueOp.Insert -> list.toMutableList().apply { add(op.at.coerceIn(0, size), item) }
  is EnqueueOp.Move -> list.toMutableList().apply {
    // A stale from index leaves the list as it is; to is clamped against the shortened list.
    if (op.from in indices) { val moved = removeAt(op.from); add(op.to.coerceIn(0, size), moved) }
  }
  is EnqueueOp.Unchanged, is EnqueueOp.Refused -> list
}

/**
 * Routes a queue command: the stored queue when nothing plays or the queue
 * is empty, the stored queue beside the current when [surf] is set, and
 * otherwise the live playlist.
 */
fun queueTarget(currentKind: PlayableKind?, count: Int, surf: Boolean = false): QueueTarget =
  if (currentKind == null || count == 0) QueueTarget.STORED_EMPTY
  else if (surf) QueueTarget.STORED_BESIDE
  else QueueTarget.PLAYLIST

/**
 * The index of [last] in [queue]: by id for live items (only when the queue
 * accepts them), by provider ref for the rest, or -1 when it is absent or
 * cannot be resolved.
 */
fun storedAnchor(queue: List<PlayableItem>, last: PlayableItem?): Int {
  if (last == null) return -1
  // Live items are matched by id, and only when the queue accepts them; everything else is matched
  // by provider ref kind and id.
  if (last.kind.isLive) return if (queueAccepts(last)) queue.indexOfFirst { it.id == last.id } else -1
  val ref = last.ref ?: return -1
  return queue.indexOfFirst { it.ref?.kind == ref.kind && it.ref?.id == ref.id }
}

/**
 * The stored-queue row for [item], or null when it can NOT be persisted:
 * an item the queue does not accept, or a non-live item that has no
 * provider ref. Live items are keyed as stations by their id without the
 * "radio:" prefix; the encoded item travels as the payload.
 */
fun queueEntryOf(item: PlayableItem): QueueEntry? {
  if (!queueAccepts(item)) return null
  return if (item.kind.isLive)
    QueueEntry(RecordKind.STATION, item.id.removePrefix("radio:"), encodePlayable(item))
  else item.ref?.let { QueueEntry(it.kind, it.id, encodePlayable(item)) }
}

/**
 * Inserts a set of items in one pure pass; the current item and duplicates
 * are skipped, and the [max] cap limits how many are added (first-kept).
 *
 * @param list the current queue.
 * @param id the stable id.
 * @param where [QueueWhere.NEXT] lands right after the current, [QueueWhere.END] at the tail.
 */
fun <T> enqueueManyOp(list: List<T>, current: Int, add: List<T>, where: QueueWhere,
                      id: (T) -> String, max: Int = MAX_QUEUE): EnqueueMany<T> {
  val currentId = list.getOrNull(current)?.let(id)
  // The current item is matched by id and skipped, so enqueuing a set that
  // includes what is playing does not push it as a duplicate into up-next.
  // Duplicates among the new items are dropped as well.
  val wanted = add.filterNot { id(it) == currentId }.distinctBy(id)
  // An empty request is REFUSED, while a request holding only the current item reports CURRENT.
  if (add.isEmpty()) return EnqueueMany(list, 0, EnqueueResult.REFUSED)
  if (wanted.isEmpty()) return EnqueueMany(list, 0, EnqueueResult.CURRENT)
  val wantedIds = wanted.map(id).toSet()
  // Queued copies of the wanted items are taken out so they move instead of duplicating, which
  // also frees their slots for the space check.
  val rest = list.filterNot { id(it) in wantedIds && id(it) != currentId }
  val space = max - rest.size
  if (space <= 0) return EnqueueMany(list, 0, EnqueueResult.FULL)
  val take = wanted.take(space)
  // When the current is not in rest, indexOfFirst gives -1, so NEXT inserts at index 0.
  val at = if (where == QueueWhere.NEXT) rest.indexOfFirst { id(it) == currentId } + 1
  else rest.size
  return EnqueueMany(rest.take(at) + take + rest.drop(at), take.size, EnqueueResult.OK)
}

/**
 * Adopts the server's up-next [remote] (without live items) and re-inserts
 * the accepted live items of [local] after the non-live item that precedes
 * them locally, deduplicated by id and capped at [max].
 */
fun adoptQueue(local: List<PlayableItem>, remote: List<PlayableItem>,
               max: Int = MAX_QUEUE): List<PlayableItem> {
  val out = remote.filterNot { it.kind.isLive }.toMutableList()
  val have = out.map { it.id }.toMutableSet()
  // Local live items insert AFTER the previous NON-live item. Items sharing
  // one anchor keep their local order instead of stacking in reverse; if
  // the anchor is no longer in `out`, the item goes to its own local index.
  val placed = HashMap<String?, Int>()
  var anchor: String? = null
  local.forEachIndexed { index, item ->
    if (!item.kind.isLive) { anchor = item.id; return@forEachIndexed }
    // have.add returns false for an id already present, which drops duplicates across remote and
    // local.
    if (!queueAccepts(item) || !have.add(item.id)) return@forEachIndexed
    // n counts the items already placed behind this anchor, so they land in local order. For
    // example, local [A, r1, r2] with remote [X, A] gives [X, A, r1, r2].
    val n = placed[anchor] ?: 0
    val at = anchor?.let { a ->
      out.indexOfFirst { it.id == a }.let { found -> if (found >= 0) found + 1 + n else index }
    } ?: n
    out.add(at.coerceIn(0, out.size), item)
    placed[anchor] = n + 1
  }
  return out.take(max)
}

/**
 * Pure "start this now" decision over the queue: [item] becomes the top,
 * followed by the departing current when it is an accepted, non-live and
 * unfinished item (audiobook chapters only without [contextIds]), then the
 * accepted up-next items that are not in [contextIds]. Items the queue does
 * not accept replace the whole queue. The result counts what left the queue.
 */
fun playNowOp(queue: List<PlayableItem>, currentIndex: Int, currentPositionMs: Long?,
              currentDurationMs: Long?, item: PlayableItem, max: Int = MAX_QUEUE,
              contextIds: Set<String> = emptySet()): PlayNow {
  val current = queue.getOrNull(currentIndex)
  if (current?.id == item.id) return PlayNow(queue, currentIndex, false, 0)
  // The whole old queue counts as dropped.
  if (!queueAccepts(item)) return PlayNow(listOf(item), 0, false, queue.size)
  val after = queue.drop(currentIndex + 1)
  val upNext = after.filter { it.id != item.id && it.id !in contextIds && queueAccepts(it) }
  val ctxDropped = after.count { it.id != item.id && it.id in contextIds }
  // A missing or non-positive position counts as finished. With a duration of 600000, any position
  // from 570000 on is finished.
  val finished = currentPositionMs == null || currentPositionMs <= 0 ||
    (currentDurationMs != null && currentDurationMs > 0 &&
      currentPositionMs >= currentDurationMs - FINISHED_TAIL_MS)
  val requeue = current != null && !current.kind.isLive && queueAccepts(current) &&
    !finished && (contextIds.isEmpty() || current.kind != PlayableKind.AUDIOBOOK_CHAPTER)
  // The incoming item is slot 0 and must survive a full cap; the requeued
  // entry follows only while a slot beyond it remains.
  val list = (listOf(item) + listOfNotNull(current.takeIf { requeue }) + upNext).take(max)
  // kept is the number of up-next items that survived the cap.
  val kept = list.size - 1 - if (requeue && list.size > 1) 1 else 0
  val before = currentIndex.coerceIn(0, queue.size)
  // This counts the entries before the current, the context items, the current itself unless it
  // was requeued, and the up-next items the cap cut off.
  val dropped = before + ctxDropped + (if (current != null && (!requeue || list.size <= 1)) 1 else 0) +
    (upNext.size - kept).coerceAtLeast(0)
  return PlayNow(list, 0, requeue && list.size > 1, dropped)
}

/**
 * Adopts a server snapshot around the LOCAL [currentId] (the playing item is
 * truth): deduplicated by id and capped at [max], windowed so the current
 * stays inside the cap, or with [current] put in front when the snapshot
 * does not hold it.
 */
fun adoptAround(currentId: String?, remote: List<PlayableItem>, current: PlayableItem? = null,
                max: Int = MAX_QUEUE): List<PlayableItem> {
  if (currentId == null) return remote.distinctBy { it.id }.take(max)
  val deduped = remote.distinctBy { it.id }
  if (deduped.any { it.id == currentId }) {
    // Current beyond the cap: window so it stays as the last kept entry
    val at = deduped.indexOfFirst { it.id == currentId }
    // For example, with max 500 and the current at 600, entries 101 through 600 are kept.
    return (if (at < max) deduped.take(max) else deduped.subList(at - max + 1, at + 1))
  }
  // The snapshot lacks the current: put it in front
  return if (current != null) (listOf(current) + deduped).take(max) else deduped.take(max)
}
