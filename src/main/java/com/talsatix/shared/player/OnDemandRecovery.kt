package com.talsatix.shared.player

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import java.util.concurrent.Executor

/**
 * Recovers on-demand playback: when a stream fails, the episode's source is refreshed and the fresh item replaces
 * the failing one; when that cannot help, playback gives up and the failure is reported once. Requests run on the
 * network executor; their answers come back onto the main executor, where every attempt record and decision lands.
 *
 * A refresh that completed at or after the time the item was resolved means the item's own bytes already failed
 * after a refresh, so a second refresh is not tried.
 */
class OnDemandRecovery(
    private val transport: SyncTransport,
    private val isDown: () -> Boolean,
    private val network: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
) {
    /** Last source-refresh attempt per episode. */
    private val attempts = HashMap<String, RefreshAttempt>()

    /** Fresh items that arrived while the player was already ready; consumed by the next error for that episode. */
    private val pending = HashMap<String, PlayableItem>()

    /** In-flight refreshes: while one is out, a further error replaces the waiting callback instead of starting a
     *  second refresh. */
    private val inFlight = HashMap<String, (RefreshResult, PlayableItem?) -> Unit>()

    /** Episodes whose failure was already reported this session. */
    private val reported = HashSet<String>()

    /**
     * The callback passed in may not be the one that runs. While the request is out, a later error
     * can swap in its own callback through inFlight, and only the latest one is invoked.
     */
    private fun refresh(item: PlayableItem, trigger: RefreshTrigger, done: (RefreshResult, PlayableItem?) -> Unit) {
        val now = nowMs()
        if (!decideSourceRefresh(item, now, attempts[item.id], trigger)) {
            // Skips are logged only on the failure path; the start path stays silent.
            if (trigger == RefreshTrigger.FAILURE) log("source refresh trigger=${trigger.name} result=${RefreshResult.SKIPPED.name}")
            done(RefreshResult.SKIPPED, null)
            return
        }
        val request = refreshRequest(item)
        if (request != null && !isDown()) {
            // The attempt is recorded at send time, so a start refresh and a failure that overlap
            // share one attempt. It is overwritten with the completion time when the answer lands.
            attempts[item.id] = RefreshAttempt(item.id, now)
            inFlight[item.id] = done
            network.execute {
                // A thrown exchange becomes a CONNECTION outcome, so the main-executor step still
                // runs and clears the in-flight entry.
                val answer = try { transport.exchange(request) } catch (_: Exception) { SyncAnswer.Unreachable(UnreachableReason.CONNECTION) }
                val completedAt = nowMs()
                val (result, fresh) = parseRefresh(item, answer, completedAt)
                main.execute {
                    // Record the completion time of every outcome.
                    attempts[item.id] = RefreshAttempt(item.id, completedAt)
                    log("source refresh trigger=${trigger.name} result=${result.name}")
                    // The entry is removed before the callback runs, so a callback that triggers
                    // another error starts a fresh decision instead of waiting on this one.
                    inFlight.remove(item.id)?.invoke(result, fresh)
                }
            }
            return
        }
        // Nothing to ask, or the transport is down.
        log("source refresh trigger=${trigger.name} result=${RefreshResult.SKIPPED.name}")
        done(RefreshResult.SKIPPED, null)
    }

    /**
     * Refreshes the source when playback starts. A fresh item replaces the current one while the player is not
     * ready yet; once it is ready, the fresh item is kept for the next error instead.
     */
    fun onStart(item: PlayableItem, isReady: () -> Boolean, replace: (PlayableItem) -> Unit) {
        refresh(item, RefreshTrigger.START) { result, fresh ->
            if (result == RefreshResult.FRESH && fresh != null) {
                // Readiness is checked when the answer arrives, not when the refresh started.
                if (isReady()) pending[item.id] = fresh else replace(fresh)
            }
        }
    }

    fun onError(
        item: PlayableItem,
        failure: StreamFailure,
        positionMs: Long,
        giveUp: () -> Unit,
        replace: (PlayableItem, Long) -> Unit,
    ) {
        // A kept fresh item is used once and skips both the attempt check and the refresh.
        pending.remove(item.id)?.let {
            log("ondemand error failure=${failure.name} action=REFRESH")
            replace(it, positionMs)
            return
        }
        // Playback gives up before the report is attempted. The report may still be skipped or
        // deduplicated.
        val finish = { giveUp(); report(item) }
        val completed: (RefreshResult, PlayableItem?) -> Unit = { result, fresh ->
            if (result == RefreshResult.FRESH && fresh != null) replace(fresh, positionMs) else finish()
        }
        if (item.id in inFlight) {
            log("ondemand error failure=${failure.name} action=REFRESH")
            // This drops any callback already waiting, such as onStart's. A fresh start result
            // then replaces the item at this error's position instead of being kept.
            inFlight[item.id] = completed
            return
        }
        // A refresh at or after the item's resolution time means this item's bytes already failed; an item
        // without a resolution time counts as refreshed once any attempt exists.
        val last = attempts[item.id]
        val stamp = item.resolvedAtMs
        val refreshedSinceResolve = last != null && (stamp == null || last.atMs >= stamp)
        val action = onDemandAction(item, failure, refreshedSinceResolve)
        log("ondemand error failure=${failure.name} action=${action.name}")
        when (action) {
            OnDemandAction.GIVE_UP -> finish()
            OnDemandAction.REFRESH -> refresh(item, RefreshTrigger.FAILURE, completed)
        }
    }

    /** One failure report per episode per session. When the transport is down nothing goes out, so the episode is
     *  not marked reported and a later failure may try again. */
    private fun report(item: PlayableItem) {
        // Items without a report request are never marked reported.
        val request = failureReportRequest(item) ?: return
        if (item.id in reported) return
        if (isDown()) {
            log("failure report result=SKIPPED")
            return
        }
        // The episode is marked before the send finishes, so a send that fails is not retried this
        // session.
        reported += item.id
        network.execute {
            // Any answer other than HTTP, or a thrown failure, logs as UNREACHABLE.
            val result = try { (transport.exchange(request) as? SyncAnswer.Http)?.status?.toString() ?: "UNREACHABLE" } catch (_: Exception) { "UNREACHABLE" }
            main.execute { log("failure report result=$result") }
        }
    }

}
