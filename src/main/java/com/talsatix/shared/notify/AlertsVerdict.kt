package com.talsatix.shared.notify

/**
 * What a background wake should do. Pure data.
 */
sealed interface AlertsVerdict {

    /** Defer entirely, for the given reason. */
    data class Skip(val reason: AlertsSkip) : AlertsVerdict

    /** Fetch the feed next. */
    data object Fetch : AlertsVerdict

    /** Give up on a background run. Distinct from [Skip] (an expected deferral). */
    data object Failed : AlertsVerdict

    /** Fetched, but nothing new: don't post; persist the advanced memory. */
    data class Quiet(val memory: AlertsMemory) : AlertsVerdict

    /** New shows: post one notification, then persist the advanced memory. */
    data class Announce(val added: Int, val title: String?, val memory: AlertsMemory) : AlertsVerdict
}
