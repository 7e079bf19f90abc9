package com.talsatix.shared.sync

/**
 * A sync pass's report.
 */
data class SyncReport(
    val flush: FlushOutcome,
    val membershipChanged: Boolean,
    val positionsMerged: Int,
    val readsOff: Boolean = false,
    /** Which non-position listening parts changed locally (see [ListeningPart]). */
    val listening: Set<ListeningPart> = emptySet(),
    /** How many history rows were merged this pass. */
    val historyMerged: Int = 0,
)
