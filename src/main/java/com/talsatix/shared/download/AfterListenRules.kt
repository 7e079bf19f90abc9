/*
 * Lists the ids of downloaded podcast episodes to remove after listening: none when disabled,
 * otherwise the completed ones, each id once, in download order.
 */
package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableKind

fun afterListenTargets(
    enabled: Boolean,
    completed: Set<String>,
    downloaded: List<DownloadRow>,
    current: String?,
): List<String> =
    if (!enabled) emptyList()
    else downloaded.asSequence()
        .map { it.item }
        .filter {
            // The item given as current is kept even when it is completed.
            it.kind == PlayableKind.PODCAST_EPISODE &&
                completed.contains(it.id) &&
                it.id != current
        }
        .map { it.id }
        .distinct()
        .toList()
