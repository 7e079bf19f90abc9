package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.isRecording
import com.talsatix.shared.player.refMatchesKind

/** Free-space floor for downloads (200 MiB). */
const val DOWNLOAD_MIN_FREE_BYTES: Long = 200L * 1024 * 1024

/**
 * Whether a [PlayableItem] can be downloaded: null when it can, otherwise the refusal.
 */
fun downloadable(item: PlayableItem): DownloadAdd? = when {
    // Live streams, mismatched refs and recordings can't be saved.
    item.kind.isLive || !refMatchesKind(item) || item.isRecording -> DownloadAdd.REFUSED_LIVE
    // A stream-only source (HLS playlist) can't be saved whole.
    item.source.href.substringBefore('#').substringBefore('?')
        .endsWith(".m3u8", ignoreCase = true) -> DownloadAdd.REFUSED_STREAM_ONLY
    else -> null // downloadable
}

/** Integer percent, or null when the total is unknown or not positive. */
fun percentOf(done: Long, total: Long?): Int? =
    if (total != null && total > 0) ((done.coerceIn(0, total) * 100) / total).toInt()
    else null

/** Pure plan: adopt Media3 downloads we never wrote; drop rows Media3 no longer has. */
fun reconcile(media3Ids: Set<String>, ownedIds: Set<String>): ReconcilePlan =
    ReconcilePlan(
        remove = (ownedIds - media3Ids).sorted(),
        readd = (media3Ids - ownedIds).sorted(),
    )

/** A book's offline progress, counted from its rows. */
fun bookSummary(rows: List<DownloadRow>): BookSummary = BookSummary(
    total = rows.size,
    done = rows.count { it.state == DownloadState.DONE },
    active = rows.count { it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING },
    failed = rows.count { it.state == DownloadState.FAILED },
)
