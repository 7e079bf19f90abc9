package com.talsatix.shared.sources

/**
 * The phone side's refresh DECISIONS as pure, clock-injected functions.
 */
public object PhoneRefreshPolicy {
    /** Don't refresh within this long of the last (any trigger). */
    public const val STALE_MS: Long = 30L * 60 * 1000

    /** Android periodic refresh interval. */
    public const val ANDROID_PERIOD_MS: Long = 30L * 60 * 1000

    /** Cooperative deadline per platform wall-clock window. */
    public const val IOS_DEADLINE_MS: Long = 25_000L
    public const val ANDROID_DEADLINE_MS: Long = 60_000L

    /** Run only if stale; a stamp in the future (clock moved back) also counts as due. */
    public fun due(lastMs: Long?, nowMs: Long): Boolean =
        lastMs == null || nowMs < lastMs || nowMs - lastMs >= STALE_MS

    /**
     * The deadline is absolute for every trigger; e.g. nowMs 1,000 and deadlineAfterMs 25,000 give
     * deadlineMs 26,000.
     */
    public fun budget(trigger: RefreshTrigger, nowMs: Long, deadlineAfterMs: Long): RefreshBudget {
        val bulk = true
        val deadline = nowMs + deadlineAfterMs
        return when (trigger) {
            RefreshTrigger.BACKGROUND -> RefreshBudget.phoneBackground(nowMs, deadline, bulk)
            // Foreground keeps its own caps but swaps its fixed 60 s deadline for the caller's
            // window.
            RefreshTrigger.LAUNCH, RefreshTrigger.FOREGROUND ->
                RefreshBudget.phoneForeground(nowMs, bulk).copy(deadlineMs = deadline)
        }
    }
}
