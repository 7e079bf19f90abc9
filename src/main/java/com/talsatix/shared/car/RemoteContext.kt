package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.show.EpisodeChapter

/**
 * Everything [resolveRemote] needs about the current playback, snapshotted by the
 * host at the moment of the press. Values, not flows, so the mapping stays a pure
 * function of one instant.
 *
 * @param kind the engine's current kind — selects the radio / podcast / book rule.
 * @param itemId the playing item's id — the cycle anchor for stations.
 * @param positionMs current position, for the chapter / restart decisions.
 * @param chapters of the playing *episode* ([] = none).
 * @param hasNext / [hasPrevious] whether the natural next / previous item exists.
 * @param surf the engine is surfing the discovery wander.
 * @param stations the ordered target lists ([remoteStations]).
 * @param settings the remote prefs ([remoteSettingsOf]).
 */
data class RemoteContext(
    val kind: PlayableKind,
    val itemId: String?,
    val positionMs: Long = 0L,
    val chapters: List<EpisodeChapter> = emptyList(),
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
    val surf: Boolean = false,
    val stations: RemoteStations = RemoteStations.EMPTY,
    val settings: RemoteSettings = RemoteSettings(),
)
