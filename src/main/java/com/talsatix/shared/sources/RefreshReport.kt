/*
 * Counters and a byte total for one refresh, plus why it stopped; every field defaults to zero or
 * `StopReason.NONE`.
 */
package com.talsatix.shared.sources

public data class RefreshReport(
    public val fetched: Int = 0,
    public val notModified: Int = 0,
    public val parsed: Int = 0,
    public val unchanged: Int = 0,
    public val failed: Int = 0,
    public val denied: Int = 0,
    public val skippedMetered: Int = 0,
    public val bytes: Long = 0L,
    public val stoppedBy: StopReason = StopReason.NONE,
)
