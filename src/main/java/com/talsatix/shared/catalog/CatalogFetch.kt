package com.talsatix.shared.catalog

import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.AnswerClass
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.classifyAnswer

/**
 * Map a settled [SyncAnswer] of a `GET` to the store outcome, reusing the sync answer classes:
 * permanent and unauthorized answers are refused, an unreachable server is [FetchOutcome.DOWN].
 */
fun classifyFetch(answer: SyncAnswer): FetchOutcome = when (answer) {
    is SyncAnswer.Unreachable -> FetchOutcome.DOWN
    is SyncAnswer.Http -> when (classifyAnswer(answer, "GET")) {
        AnswerClass.OK -> FetchOutcome.OK
        AnswerClass.NOT_MODIFIED -> FetchOutcome.NOT_MODIFIED
        // Both are refused rather than retried.
        AnswerClass.PERMANENT, AnswerClass.UNAUTHORIZED -> FetchOutcome.REFUSED
        AnswerClass.DOWN -> FetchOutcome.DOWN
    }
}

/**
 * True when a leg should be re-fetched:
 *  - Within a recent DOWN backoff window (30 s) → don't fetch.
 *  - No stored copy → fetch.
 *  - Copy older than [freshMs] (default 2 min) OR clock skew (`nowMs <
 *    stored.storedAtMs`) → fetch.
 */
fun needsRefresh(
    stored: StoredScreen?,
    nowMs: Long,
    lastDownAtMs: Long?,
    freshMs: Long = CATALOG_FRESH_MS,
): Boolean {
    // A down time later than nowMs (clock skew) never suppresses the fetch. Example: down at
    // 10_000 skips until 39_999 and fetches from 40_000.
    if (lastDownAtMs != null && nowMs >= lastDownAtMs && nowMs - lastDownAtMs < CATALOG_RETRY_MS) return false
    if (stored == null) return true
    val age = nowMs - stored.storedAtMs
    // A negative age means the clock went back, so the copy counts as stale.
    return age < 0 || age >= freshMs
}
