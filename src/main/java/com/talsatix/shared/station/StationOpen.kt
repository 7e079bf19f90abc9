package com.talsatix.shared.station

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId
import com.talsatix.shared.sources.isRbLocalId

/** Whether [now] is a radio item for this station, matched by slug
 *  (case-insensitive) or by the playable id of [knownId]. */
fun isPlayingStation(now: PlayableItem?, slug: String, knownId: String?): Boolean {
    if (now == null || now.kind != PlayableKind.RADIO) return false
    // An empty slug never matches, so matching falls back to knownId.
    if (slug.isNotEmpty() && now.stationSlug.equals(slug, ignoreCase = true)) return true
    if (knownId != null && now.id == playableId(PlayableKind.RADIO, knownId)) return true
    return false
}

/** Decide how to open a station by slug, given an already known catalog
 *  station and the item currently playing. */
fun planOpen(slug: String, known: CatalogStation?, now: PlayableItem?): OpenPlan = when {
    // RbLocal stations are matched before the slug check, so they open even when isStationSlug
    // would refuse the slug.
    known != null && isRbLocalId(known.id) ->
        if (isPlayingStation(now, slug, known.id)) OpenPlan.ShowPlayer
        else stationPlayable(known, emptyMap())?.let { OpenPlan.PlayKnown(it) }
            ?: OpenPlan.Refuse(OpenVia.ROW, OpenResult.NO_STREAM)
    !isStationSlug(slug) -> OpenPlan.Refuse(OpenVia.LOOKUP, OpenResult.NOT_FOUND)
    // This is checked before PlayKnown, so opening the station already playing shows the player
    // rather than starting it again.
    isPlayingStation(now, slug, known?.id) -> OpenPlan.ShowPlayer
    known != null -> stationPlayable(known, emptyMap())?.let { OpenPlan.PlayKnown(it) }
        ?: OpenPlan.Refuse(OpenVia.ROW, OpenResult.NO_STREAM)
    else -> OpenPlan.Lookup(slug)
}

/** Next step of a slug lookup: play a found record, fail on a final read,
 *  otherwise keep waiting. */
fun lookupStep(read: LookupRead, record: StationRecord?): LookupStep = when {
    // A found record wins over every read state, including NOT_FOUND.
    record != null -> stationPlayable(record.station, emptyMap())?.let { LookupStep.Play(it) }
        ?: LookupStep.Fail(OpenResult.NO_STREAM)
    read == LookupRead.NOT_FOUND -> LookupStep.Fail(OpenResult.NOT_FOUND)
    read == LookupRead.OFFLINE -> LookupStep.Fail(OpenResult.OFFLINE)
    read == LookupRead.UNAVAILABLE -> LookupStep.Fail(OpenResult.UNAVAILABLE)
    else -> LookupStep.Wait
}

/** One-line summary of an open attempt. */
fun openLine(slug: String, via: OpenVia, result: OpenResult): String =
    "open slug=$slug via=${via.name} result=${result.name}"
