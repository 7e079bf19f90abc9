/*
 * Gates a phone refresh: unless forced, a run is skipped when the stored stamp is recent, and only
 * one caller runs at a time. A run stamps its start time, builds a budget from the trigger and
 * deadline, and then calls the injected refresh. The clock, stamp storage and refresh are all
 * injected, and `over` wires them to a device setting and to `FollowedSource.refresh`.
 */
package com.talsatix.shared.sources

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides IF a phone refresh runs and WITH WHAT BUDGET. Concurrent runs collapse to one
 * worker.
 */
public class PhoneFeedRefresh(
    private val refresh: (RefreshBudget) -> Unit,
    /** The device-local refresher stamp. */
    private val lastMs: () -> Long?,
    private val stamp: (Long) -> Unit,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = {},
) {
    // This flag is shared by all callers; `compareAndSet` lets one run in, and the others get BUSY
    // instead of waiting.
    private val running = AtomicBoolean(false)

    /**
     * @param deadlineAfterMs the platform's wall-clock window.
     * @param force skips the staleness gate.
     */
    public fun run(
        trigger: RefreshTrigger,
        deadlineAfterMs: Long,
        force: Boolean = false,
    ): PhoneRefreshResult {
        val now = nowMs()
        // `lastMs` is read without holding the flag, so two callers can both pass this check; the
        // flag then admits only one of them.
        if (!force && !PhoneRefreshPolicy.due(lastMs(), now)) {
            log("phone refresh trigger=${trigger.name} result=FRESH")
            return PhoneRefreshResult.FRESH
        }
        if (!running.compareAndSet(false, true)) return PhoneRefreshResult.BUSY
        try {
            // The stamp is written before the refresh, so a refresh that throws still counts, and
            // a later unforced call within `STALE_MS` returns FRESH.
            stamp(now)
            val budget = PhoneRefreshPolicy.budget(trigger, now, deadlineAfterMs)
            log("phone refresh trigger=${trigger.name} result=RUN bulk=${budget.bulkAllowed} deadlineMs=$deadlineAfterMs")
            refresh(budget)
            return PhoneRefreshResult.RAN
        } finally {
            // Cleared in `finally` so that an exception from the refresh doesn't leave later calls
            // stuck at BUSY.
            running.set(false)
        }
    }

    public companion object {
        /** The device setting the stamp lives under. */
        public const val LAST: String = "sources.phoneRefreshMs"

        /**
         * The stamp is stored as decimal text, and a missing or non-numeric value reads as null,
         * which `due` treats as due.
         */
        public fun over(
            followed: FollowedSource,
            store: () -> LocalStore,
            nowMs: () -> Long,
            log: (String) -> Unit = {},
        ): PhoneFeedRefresh = PhoneFeedRefresh(
            refresh = followed::refresh,
            lastMs = { store().setting(AccountId.DEVICE, LAST)?.toLongOrNull() },
            stamp = { store().putSetting(AccountId.DEVICE, LAST, it.toString(), false) },
            nowMs = nowMs,
            log = log,
        )
    }
}
