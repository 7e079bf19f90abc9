package com.talsatix.shared.surf

/** How long playback must be continuous before warming, in ms. */
const val SURF_WARM_DWELL_MS = 2_500L

/** Grace beyond the page's budget, in ms. */
const val SURF_WARM_STAY_GRACE_MS = 10_000L

/** A page may start at most this many warms. */
const val SURF_WARM_MAX_PER_PAGE = 3

/** Live mount-readiness limit, in ms. */
const val SURF_WARM_LIVE_MAX_MS = 30_000L

/** Finite media mount-readiness limit, in ms. */
const val SURF_WARM_FINITE_MAX_MS = 240_000L

/** Load limit, in ms. */
const val SURF_WARM_LOAD_MS = 5_000L

/** Read-ahead byte budget for finite media. */
const val SURF_WARM_FINITE_BYTES = 1L shl 20

/** Byte budget kept for live streams. */
const val SURF_WARM_LIVE_KEEP_BYTES = 1 shl 16
