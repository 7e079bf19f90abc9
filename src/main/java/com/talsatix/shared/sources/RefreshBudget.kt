package com.talsatix.shared.sources

/**
 * The refresh loop's caps — a PARAMETER so desktop and phone share one loop.
 */
public data class RefreshBudget(
    val maxFeeds: Int,
    val maxBytes: Long,
    val maxHostBytes: Long,
    val deadlineMs: Long,
    val bulkAllowed: Boolean,
) {
    public companion object {
        /**
         * Long arithmetic keeps byte caps exact; e.g. 64 * MIB = 67,108,864.
         */
        private const val MIB = 1024L * 1024

        /**
         * deadlineMs is an absolute time: now plus 600,000 ms, ten minutes.
         */
        public fun desktop(now: Long): RefreshBudget =
            RefreshBudget(
                maxFeeds = 200,
                maxBytes = 64 * MIB,
                maxHostBytes = 16 * MIB,
                deadlineMs = now + 10 * 60_000,
                bulkAllowed = true,
            )

        /** Bulk links get the larger byte caps; otherwise a smaller allowance. */
        public fun phoneForeground(now: Long, bulkAllowed: Boolean): RefreshBudget =
            RefreshBudget(
                maxFeeds = 50,
                maxBytes = if (bulkAllowed) 16 * MIB else 4 * MIB,
                maxHostBytes = if (bulkAllowed) 8 * MIB else 2 * MIB,
                deadlineMs = now + 60_000,
                bulkAllowed = bulkAllowed,
            )

        /**
         * The deadline is taken as given, not added to now; maxHostBytes stays 2 MiB whether or
         * not bulk is allowed.
         */
        public fun phoneBackground(now: Long, deadlineMs: Long, bulkAllowed: Boolean): RefreshBudget =
            RefreshBudget(
                maxFeeds = 25,
                maxBytes = if (bulkAllowed) 5 * MIB else 4 * MIB,
                maxHostBytes = 2 * MIB,
                deadlineMs = deadlineMs,
                bulkAllowed = bulkAllowed,
            )
        // Callers pass the wall-clock deadline they hold; [now] is unused by phoneBackground.
    }
}
