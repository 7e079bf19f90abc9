package com.talsatix.shared.station

import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId

/**
 * The single in-flight open attempt.
 *
 * [step] tells which leg the attempt is on; [fail] says why it failed,
 * when it did.
 */
data class Opening(
    val token: Long,
    val slug: String,
    val via: OpenVia,
    val title: String?,
    val artwork: String?,
    val item: PlayableItem?,
    val fromMediaId: String?,
    val startedMs: Long,
    val step: OpenStep,
    val fail: OpenFail?,
)

private fun elapsed(o: Opening, nowMs: Long) = nowMs - o.startedMs

/** Never SLOW once failed. */
fun phaseOf(o: Opening, nowMs: Long): OpenPhase = when {
    o.fail != null -> OpenPhase.FAILED
    // Reached at exactly SLOW_MS elapsed; there is no STUCK phase here, and expired() reports the
    // later deadline instead.
    elapsed(o, nowMs) >= OpeningRules.SLOW_MS -> OpenPhase.SLOW
    else -> OpenPhase.CONNECTING
}

/** ms until the next recompute is needed; null when no further deadline applies. */
fun nextDeadlineMs(o: Opening, nowMs: Long): Long? {
    if (o.fail != null) return null
    val e = elapsed(o, nowMs)
    // Before SLOW the next deadline is SLOW, afterwards STUCK; e.g. 4000 ms elapsed gives 6000,
    // 12000 gives 18000, and 35000 is clamped to 0.
    return ((if (e < OpeningRules.SLOW_MS) OpeningRules.SLOW_MS else OpeningRules.STUCK_MS) - e)
        .coerceAtLeast(0)
}

/**
 * Failed openings never count as expired, even after STUCK_MS.
 */
fun expired(o: Opening, nowMs: Long): Boolean = o.fail == null && elapsed(o, nowMs) >= OpeningRules.STUCK_MS

/** Map a player emission to an event. `staleError` = the fast-fail gesture's error artifact. */
fun onPlayer(o: Opening, now: NowState?, staleError: Boolean = false): PlayerEvent {
    // Without an item there is no id to match, so every emission is ignored.
    val target = o.item?.id ?: return PlayerEvent.Keep
    if (now == null) return PlayerEvent.Keep                                            // null = transient
    if (now.mediaId == target) return when {
        now.playing -> PlayerEvent.Done
        // An error for the target is ignored while it is the fast-fail artifact.
        now.error && !staleError -> PlayerEvent.Fail(OpenFail.PLAYER)
        else -> PlayerEvent.Keep
    }
    // Only a different item opening steals the claim. An emission for the previously
    // loaded item is Keep, same as a null emission.
    val theirs = now.mediaId
    return if (theirs == o.fromMediaId) PlayerEvent.Keep else PlayerEvent.Cancel(OpenCancel.OTHER)
}

/** Which failures can show "Retry now" (permanent refusals can't be retried). */
fun canRetry(f: OpenFail): Boolean = when (f) {
    // Exhaustive without else, so a new OpenFail value fails to compile until it is classified
    // here.
    OpenFail.OFFLINE, OpenFail.UNAVAILABLE, OpenFail.PLAYER, OpenFail.STUCK -> true
    OpenFail.NOT_FOUND, OpenFail.NO_STREAM -> false
}

/** Scheduler outcome → failure (PLAY is not a failure). */
fun openFailOf(r: OpenResult): OpenFail? = when (r) {
    OpenResult.PLAY -> null
    OpenResult.NO_STREAM -> OpenFail.NO_STREAM
    OpenResult.NOT_FOUND -> OpenFail.NOT_FOUND
    OpenResult.OFFLINE -> OpenFail.OFFLINE
    OpenResult.UNAVAILABLE -> OpenFail.UNAVAILABLE
}

/**
 * A synthetic NowState shown while the player does not yet report the opening's item.
 * Without an item id, the id falls back to the radio playable id of the slug.
 */
fun provisionalNow(o: Opening, phase: OpenPhase): NowState = NowState(
    mediaId = o.item?.id ?: playableId(PlayableKind.RADIO, o.slug),
    kind = PlayableKind.RADIO,
    title = o.title ?: "",
    subtitle = null,
    artwork = o.artwork,
    playing = false,
    buffering = phase != OpenPhase.FAILED,
    error = phase == OpenPhase.FAILED,
    ended = false,
    durationMs = null,
    speed = 1f,
    speedAllowed = false,
    index = 0,
    count = 1,
    item = o.item,
)

/** null when the name is missing or blank. */
fun stationHint(name: String?, artwork: String?): StationHint? =
    name?.takeIf { it.isNotBlank() }?.let { StationHint(it, artwork) }

/**
 * Exactly which line the status slot shows for an opening/player pair.
 */
fun statusLine(o: Opening?, phase: OpenPhase?, now: NowState?): StatusLine? = when {
    o != null -> when (o.fail) {
        null -> when (phase) {
            OpenPhase.SLOW -> StatusLine.SLOW
            // A FAILED phase without a recorded fail still reads as STUCK.
            OpenPhase.FAILED -> StatusLine.STUCK
            else -> StatusLine.CONNECTING
        }
        OpenFail.OFFLINE -> StatusLine.OFFLINE
        OpenFail.UNAVAILABLE -> StatusLine.UNAVAILABLE
        OpenFail.PLAYER, OpenFail.STUCK -> StatusLine.STUCK
        OpenFail.NOT_FOUND -> StatusLine.NOT_FOUND
        OpenFail.NO_STREAM -> StatusLine.NO_STREAM
    }
    // Player buffering only shows when no opening owns the slot.
    now?.buffering == true && !now.playing -> StatusLine.BUFFERING
    else -> null
}

/** Log line for an opening transition. */
fun openingLine(o: Opening, event: String, nowMs: Long): String =
    "$event token=${o.token} via=${o.via.name} ms=${nowMs - o.startedMs}"

/**
 * An opening is provisional until the player reports the opening's item as its media id;
 * until then the provisional NowState is shown instead of the current one.
 */
fun isProvisional(o: Opening?, now: NowState?): Boolean =
    o != null && (o.item == null || o.item.id != now?.mediaId)

/**
 * A missing phase is treated as CONNECTING.
 */
fun shownNow(o: Opening?, phase: OpenPhase?, now: NowState?): NowState? = if (o != null && isProvisional(o, now)) {
    provisionalNow(o, phase ?: OpenPhase.CONNECTING)
} else now
