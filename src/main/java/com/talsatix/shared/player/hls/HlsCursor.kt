package com.talsatix.shared.player.hls

/** Per-rendition live-window cursor. */
class HlsCursor {
    private var next: Long? = null
    private var target = 0L

    /** Segments to append for the new snapshot. First poll joins near live
     *  edge; a gap around `next` rejoins at the live edge and marks the first
     *  kept segment discontinuous. */
    fun onPlaylist(m: HlsMedia, nowMs: Long): List<HlsSegment> {
        target = m.targetDurationMs
        if (m.endList) ended = true
        val segs = m.segments
        return when (val n = next) {
            null -> {
                behindLive = false
                segs.takeLast(LIVE_EDGE_SEGMENTS)
            }
            else -> {
                // A gap means segments from n onward were missed (first seq past n) or the
                // sequence went backwards (last below n - 1). An empty playlist never counts as a
                // gap, so tail below is non-empty.
                val gap = segs.isNotEmpty() && (segs.first().seq > n || segs.last().seq < n - 1)
                if (gap) {
                    behindLive = true
                } else {
                    behindLive = false
                }
                if (gap) {
                    val tail = segs.takeLast(LIVE_EDGE_SEGMENTS)
                    listOf(tail.first().copy(discontinuity = true)) + tail.drop(1)
                } else {
                    // With next = 10 and segments 8..12, this keeps 10, 11, 12 and next becomes
                    // 13.
                    segs.filter { it.seq >= n }
                }
            }
        }.also { out ->
            if (out.isNotEmpty()) next = out.last().seq + 1
            else if (next == null) next = m.mediaSequence + segs.size
            // An empty result halves the following reload delay.
            changed = out.isNotEmpty()
        }
    }

    private var changed = true

    /** Reload cadence: one target when the window moved, half a target otherwise; -1 once ended. */
    fun reloadAfterMs(): Long = when {
        ended -> -1L
        changed -> target
        else -> target / 2
    }

    var ended = false
        private set
    /** True when the last snapshot skipped a gap and rejoined at the live edge. */
    var behindLive = false
        private set

    companion object { const val LIVE_EDGE_SEGMENTS = 3 }
}
