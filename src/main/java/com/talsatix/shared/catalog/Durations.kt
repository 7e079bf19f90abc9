package com.talsatix.shared.catalog

/** Seconds → whole hours and the remaining whole minutes; negative input counts as zero. */
fun hoursMinutes(seconds: Long): HoursMinutes {
    // 3725 seconds is 62 minutes, giving 1 hour 2 minutes.
    val totalMinutes = seconds.coerceAtLeast(0L) / 60
    return HoursMinutes(
        h = (totalMinutes / 60).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        m = (totalMinutes % 60).toInt(),
    )
}
