package com.talsatix.shared.clip

/**
 * Tuning constants for clip play-time verification, preload and lookahead.
 */
object ClipDrift {
    /** Verification window around a burned offset for self-clocked feeds. */
    const val WINDOW_MS = 1_200L
    /** Verification window for dynamically-inserted feeds. */
    const val DAI_WINDOW_MS = 2_000L
    /** At most this many candidate offsets are verified. */
    const val MAX_CANDIDATES = 3
    /** Total audio-fetch budget, shared across candidates. */
    const val BUDGET_MS = 4_000L
    /** Candidates within this distance are skipped as duplicates. */
    const val SAME_CANDIDATE_MS = 1_000L
    /** Offset-memory buckets are one second. */
    const val HINT_BUCKET_MS = 1_000L
    /** Envelope spacing and spectral-frame length. */
    const val FRAME_MS = 20L
    /** The frame search around the phase estimate. */
    const val SEARCH_MS = 3_000L
    /** The spectral clip's render lead: ±LEAD_MS of source must be fetched. */
    const val LEAD_MS = 1_000L
    /** Acceptance threshold in the nonnegative-cosine scale. */
    const val ACCEPT = 0.60
    /** An accepted estimate within this of the phase estimate is EXACT. */
    const val EXACT_MS = FRAME_MS * 3
    /** Minimum overlapping frames for a valid score. */
    const val MIN_FRAMES = 30
    /** The shortest fully-inside remainder a verification clip may start with. */
    const val MIN_OVERLAP = 0.60
    /** Player-settle margin before a reported position is trusted. */
    const val SETTLE_MS = 100L
    /** How long to wait for an outline. */
    const val OUTLINE_WAIT_MS = 6_000L
    /** Seek-wait ceiling. */
    const val SEEK_WAIT_MS = 5_000L
    /** Seek-placement tolerance for reported-position targets. */
    const val PLACE_TOLERANCE_MS = FRAME_MS
    /** Total verification time budget for one tap. */
    const val VERIFY_BUDGET_MS = 8_000L
    /** The widened re-verification window. */
    const val WIDE_WINDOW_MS = 4_000L
    /** The widened re-verification search band. */
    const val WIDE_SEARCH_MS = 10_000L
    /** Coarse-search position grid step. */
    const val COARSE_STEP_MS = 20_000L
    /** Coarse search stops here. */
    const val COARSE_MAX_MS = 120_000L
    /** Coarse best must clear this bar under the widened window. */
    const val COARSE_ACCEPT = 0.70
    /** Duplicate refrains: runner-up must be this far away... */
    const val UNIQUE_GUARD_MS = 400L
    /** ...and this much lower. */
    const val UNIQUE_MARGIN = 0.10
    /** Tail-rebase search radius. */
    const val TAIL_MS = 5_000L
    /** Tail rebase acceptance, stricter than a head acceptance. */
    const val TAIL_ACCEPT = 0.70
    /** The tail rebase waits this long after ready. */
    const val TAIL_LAG_MS = 60L
    /** A tail rebase scores at least this many spectral frames or keeps the old rows. */
    const val TAIL_MIN_FRAMES = 150
    /** Backward drift beyond this means the wrong moment was matched — block. */
    const val WRONG_MOMENT_MS = 1_000L
    /** Backward drift beyond this means the start under the pointer — block. */
    const val CLOSE_START_MS = 300L
    /** Envelope floor: this many dB below the median loudness contour. */
    const val FLOOR_BELOW_MEDIAN = 25
    /** Control-A and control-B within this confirm together. */
    const val SAME_POSITION_MS = 300L
    /** Exact-evidence acceptance landings stay within this distance of presented end. */
    const val LAND_EARLY_MS = 1_000L
    /**
     * The late side of the landing window paired with LAND_EARLY_MS. It is wider than the early
     * side, so 1 s before and 1.5 s after presented end are accepted.
     */
    const val LAND_LATE_MS = 1_500L
    /** The pipeline's own in-buffer threshold. */
    const val IN_BUFFER_MS = 5_000L
    /** How far the second verification is placed ahead of requested end. */
    const val CONFIRM_LEAD_MS = 2_000L
    /** The second verification's own search band, separate from the first. */
    const val CONFIRM_WINDOW_MS = 4_000L
    /** The second verification searches a narrow band around its matched seek. */
    const val CONFIRM_SEARCH_MS = SETTLE_MS * 5

    // Progressive preload.
    /** Total rendered audio per entry (account). */
    const val PRELOAD_BUDGET_MS = 30_000L
    /** At most this many captured players. */
    const val MAX_CAPTURES = 18
    /** Outline retry schedule. */
    const val OUTLINE_RETRY_MS = 2_000L
    /** Park one bounded slot in the outline backoff. */
    const val PARK_MAX_MS = 60_000L
    /** The outline-unplayable flag's reprobe budget. */
    const val UNPLAYABLE_TTL_MS = 2 * 60 * 60_000L
    const val RUN_LIMIT = 3
    /** Lookahead window for resolved neighbors. */
    const val AHEAD_UNMETERED = 2
    /**
     * The metered counterpart of AHEAD_UNMETERED. It looks one neighbor ahead instead of two.
     */
    const val AHEAD_METERED = 1
}
