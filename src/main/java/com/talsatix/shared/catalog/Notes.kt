package com.talsatix.shared.catalog

/**
 * A parsed note: the ordered [blocks] plus its [links].
 * [timeCount] is the number of timestamp spans across all blocks.
 */
data class Notes(val blocks: List<NoteBlock>, val links: List<NoteLink>) {
    /**
     * Recomputed by scanning every span on each read; no blocks give 0.
     */
    val timeCount: Int get() = blocks.sumOf { b -> b.spans.count { it is NoteSpan.Time } }
}
