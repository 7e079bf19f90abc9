@file:JvmName("GoToKt")

package com.talsatix.shared.player

import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.nav.Screen

/** Returns the slug only when it is a valid catalog slug. */
private fun goToTargetsSlug(raw: String?): String? = raw?.takeIf { isCatalogSlug(it) }

/** Lists the screens the given item can navigate to. */
fun goToTargets(item: PlayableItem?): List<GoToTarget> {
    if (item == null) return emptyList()
    // At most two targets are added, a show and an episode.
    val out = ArrayList<GoToTarget>(2)
    when (item.kind) {
        PlayableKind.PODCAST_EPISODE ->
            if (item.isRecording) {
                goToTargetsSlug(item.stationSlug)?.let { out.add(GoToTarget(GoToKind.STATION, Screen.PlayStation(it))) }
            } else {
                goToTargetsSlug(item.ref?.podcastSlug)?.let { show ->
                    out.add(GoToTarget(GoToKind.SHOW, Screen.Show(show)))
                    // An episode target is only added after a valid show slug, because its screen
                    // needs both slugs.
                    goToTargetsSlug(item.ref?.episodeSlug)?.let { episode ->
                        out.add(GoToTarget(GoToKind.EPISODE, Screen.Episode(show, episode)))
                    }
                }
            }
        PlayableKind.AUDIOBOOK_CHAPTER ->
            goToTargetsSlug(item.ref?.bookSlug)?.let { out.add(GoToTarget(GoToKind.BOOK, Screen.Book(it))) }
        PlayableKind.RADIO -> {
            // Radio items have no go-to targets.
        }
    }
    return out
}
