package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import kotlin.jvm.Volatile

/**
 * Schedules runs of the domain `SyncEngine` on a single [SyncLoop] lane. The clock, per-account engine
 * construction, the expired-session path and the optional observers are injected, so the runner never
 * touches network, auth or platform code directly. Hosts map their lifecycle and connectivity signals
 * onto [foreground] / [playing] / [onNetworkChanged] / [onStoreChanged]. Each run reads the current
 * account fresh, so a sign-in/out is one [onAccountChanged]; a run stopped as `UNAUTHORIZED` fires
 * [onUnauthorized]. Each finished run is reported to [log] as one line without identifiers.
 */
class SyncRunner(
    private val loop: SyncLoop,
    private val clock: StoreClock,
    // The account at run time; the engine is built per account and rebuilt when it changes.
    private val account: () -> AccountId?,
    private val engineFor: (AccountId) -> SyncEngine,
    private val onUnauthorized: () -> Unit,
    // Debug telemetry, one line per finished run. A no-op by default.
    private val log: (String) -> Unit = {},
    // Fired after a run that reported non-empty listening parts, keyed to the account it ran under.
    // Runs on [loop]; default no-op.
    private val onListening: (AccountId, Set<ListeningPart>) -> Unit = { _, _ -> },
    // Set true when a run starts and false when it ends. A no-op by default.
    private val onRunning: (Boolean) -> Unit = {},
) {
    // Written by the lane and read directly by onStoreChanged on the caller's thread, outside the
    // loop, so it must be volatile.
    @Volatile
    private var running = false

    companion object {
        const val WRITE_DELAY_MS = 1_000L // scheduled write in the foreground
        /**
         * 300,000 ms.
         */
        const val PLAYING_FLUSH_MS = 5 * 60 * 1000L // 5m batch flush while playing
        /**
         * 21,600,000 ms, measured on the monotonic clock.
         */
        const val READS_RECHECK_MS = 6 * 60 * 60 * 1000L // ≥6h read re-check
        const val ALREADY_RUNNING_RETRY_MS = 1_000L // re-check once the in-flight sync ends
    }

    // Lane-owned state.
    private var foreground = false
    private var playing = false
    private var engine: SyncEngine? = null
    private var engineAccount: AccountId? = null
    private var timer: Cancellable? = null
    private var queued = false
    private var pending: Kind? = null

    // Monotonic deadline (clock.monotonicMs()) before which reads are skipped; set from a sync's readsOff
    // and cleared on an account change.
    private var readsOffUntilMs = 0L

    /**
     * The app came to (or left) the foreground. `true` → (re)sync now. `false` → cancel the pending
     * timer, unless [playing] keeps the flush chain going.
     */
    fun foreground(on: Boolean) {
        loop.post {
            foreground = on
            if (on) {
                trigger(Kind.SYNC)
            } else if (!playing) {
                cancelTimer()
            }
        }
    }

    /**
     * Audio start (`true`) / end (`false`). On end, unsent changes get one flush after 1 s that runs
     * even when backgrounded.
     */
    fun playing(on: Boolean) {
        loop.post {
            // Repeated signals with the same value are ignored, so one playback end arms at most
            // one flush.
            if (playing == on) return@post
            playing = on
            if (on) {
                return@post
            }
            val acct = account() ?: return@post
            // Nothing unsent means no end-of-play flush is armed.
            if (!engineOf(acct).hasUnsent()) {
                return@post
            }
            cancelTimer()
            timer =
                loop.postDelayed(WRITE_DELAY_MS) {
                    // Cleared first so a later onStoreChanged can arm a new write.
                    timer = null
                    // playEnd lets this single flush run even after both foreground and playing
                    // have gone false.
                    execute(Kind.FLUSH, playEnd = true)
                }
        }
    }

    /** Connectivity changed — tell the engine, then re-sync (no-op while backgrounded). */
    fun onNetworkChanged() {
        loop.post {
            // While backgrounded, the engine is not told about connectivity changes either.
            if (!foreground) return@post
            val acct = account() ?: return@post
            engineOf(acct).onNetworkChanged()
            trigger(Kind.SYNC)
        }
    }

    /** Unsent mutations exist/changed — arm one delayed write (no effect unless foreground or playing). */
    fun onStoreChanged() {
        // A run in flight drains what this write appended, so nothing needs arming.
        if (running) return
        loop.post {
            if (!foreground && !playing) return@post
            // An armed timer or a queued trigger will already drain these changes.
            if (timer != null || queued) return@post
            val acct = account() ?: return@post
            if (!engineOf(acct).hasUnsent()) return@post
            timer = loop.postDelayed(writeDelay()) {
                timer = null
                execute(Kind.FLUSH)
            }
        }
    }

    /** The delay for the next scheduled write: 1 s in the foreground, 5 min otherwise. */
    private fun writeDelay(): Long = if (foreground) WRITE_DELAY_MS else PLAYING_FLUSH_MS

    /** Sign-in/out: drop the account-bound engine so the next run rebuilds for the new account. */
    fun onAccountChanged() {
        loop.post {
            engine = null
            engineAccount = null
            // A new account must not inherit the previous account's read gate.
            readsOffUntilMs = 0L
            cancelTimer()
            if (foreground) trigger(Kind.SYNC)
        }
    }

    private fun trigger(kind: Kind) {
        // SYNC absorbs FLUSH, so FLUSH then SYNC before the posted block runs executes one SYNC.
        // Only one block is queued at a time.
        pending = if (pending == Kind.SYNC || kind == Kind.SYNC) Kind.SYNC else Kind.FLUSH
        if (queued) return
        queued = true
        loop.post {
            queued = false // new triggers arriving during execution re-arm `pending`
            val kind = pending ?: return@post
            pending = null
            cancelTimer()
            execute(kind)
        }
    }

    // Nulling timer keeps `timer != null` meaning an armed write.
    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    // The cached engine is reused only for the same account. Otherwise a new one replaces it.
    private fun engineOf(account: AccountId): SyncEngine {
        engine?.let { e ->
            if (engineAccount == account) return e
        }
        return engineFor(account).also {
            engine = it
            engineAccount = account
        }
    }

    private fun execute(kind: Kind, playEnd: Boolean = false) {
        // Runs only in the foreground, while playing, or for the flush at playback end.
        if (!foreground && !playing && !playEnd) return
        val acct = account()
        // With no account, the cached engine and any timer are dropped. Nothing is logged and last
        // is unchanged.
        if (acct == null) {
            engine = null
            engineAccount = null
            cancelTimer()
            return
        }
        val engine = engineOf(acct)
        // Reads need all three: a SYNC kind, the foreground, and an expired read gate. Everything
        // else only drains.
        val reads = kind == Kind.SYNC && foreground && clock.monotonicMs() >= readsOffUntilMs
        val flush: FlushOutcome
        var readsOff = false
        var listening = emptySet<ListeningPart>()
        // [running] spans only the engine call; the timer / retry scheduling below stays outside it.
        running = true
        // Observer failures are swallowed so they neither block the engine call nor replace an
        // engine exception thrown in the try. If the engine throws, running is reset, but last,
        // the log and scheduling are skipped.
        runCatching { onRunning(true) }
        try {
            // Reads apply to a foreground `kind=sync` tick that isn't read-gated; everything else (a
            // playing-flush, or a read-gated sync) is drain-only.
            if (reads) {
                val report = engine.sync()
                flush = report.flush
                listening = report.listening
                readsOff = report.readsOff
                // Example: with monotonicMs() = 10,000 and readsOff set, reads resume at
                // 21,610,000. A run without readsOff clears the gate.
                readsOffUntilMs = if (readsOff) clock.monotonicMs() + READS_RECHECK_MS else 0L
            } else {
                flush = engine.flush()
                // Drain-only runs report readsOff from the gate, so last keeps showing reads off
                // until the deadline.
                readsOff = clock.monotonicMs() < readsOffUntilMs
            }
        } finally {
            running = false
            runCatching { onRunning(false) }
        }
        last = RunOutcome(flush, readsOff)
        log(runLine(kind, flush))
        // Non-empty listening parts reach the observer, keyed to the account the run used.
        if (listening.isNotEmpty()) onListening(acct, listening)

        when (flush) {
            is FlushOutcome.Drained -> {
                cancelTimer()
                // Checked after the run, so changes appended during it are still picked up.
                if ((foreground || playing) && engine.hasUnsent()) {
                    // Unsent changes remain: schedule the next write (1 s in foreground, 5 min otherwise).
                    timer =
                        loop.postDelayed(writeDelay()) {
                            timer = null
                            execute(Kind.FLUSH)
                        }
                } else if (foreground || playing) {
                    // Nothing unsent: wait for the next store change, but still arm any retry hold the
                    // engine reports.
                    engine.heldRetryInMs()?.let { delay ->
                        timer =
                            loop.postDelayed(delay) {
                                timer = null
                                execute(Kind.FLUSH)
                            }
                    }
                }
            }
            is FlushOutcome.NotYet -> retryIn(flush.retryInMs, kind, playEnd)
            FlushOutcome.AlreadyRunning -> retryIn(ALREADY_RUNNING_RETRY_MS, kind, playEnd)
            is FlushOutcome.Stopped ->
                when (flush.reason) {
                    StopReason.DOWN -> retryIn(flush.retryInMs, kind, playEnd)
                    StopReason.DISK_FULL -> cancelTimer() // a later store change re-arms
                    StopReason.UNAUTHORIZED -> {
                        cancelTimer()
                        onUnauthorized() // not retried here
                    }
                }
        }
    }

    private fun retryIn(delayMs: Long, kind: Kind, playEnd: Boolean) {
        cancelTimer()
        timer =
            loop.postDelayed(delayMs) {
                timer = null
                // playEnd is carried into retries, so a backgrounded end-of-play flush keeps
                // retrying past the gate in execute.
                execute(kind, playEnd)
            }
    }

    /**
     * One line per finished run — `run kind=<kind> outcome=<DRAINED|NOT_YET|STOPPED|ALREADY_RUNNING>`
     * plus the stopped `reason` (only for `STOPPED`) and `sent`/`retryInMs` where applicable, with no
     * identifiers.
     */
    private fun runLine(kind: Kind, flush: FlushOutcome): String {
        val line =
            when (flush) {
                is FlushOutcome.Drained ->
                    RunLine("DRAINED", "-", flush.sent, retryInMs = null)
                is FlushOutcome.Stopped ->
                    RunLine(
                        "STOPPED", flush.reason.name, flush.sent,
                        retryInMs = if (flush.reason == StopReason.DOWN) flush.retryInMs else null,
                    )
                is FlushOutcome.NotYet ->
                    RunLine("NOT_YET", "-", 0, retryInMs = flush.retryInMs)
                FlushOutcome.AlreadyRunning ->
                    RunLine("ALREADY_RUNNING", "-", 0, retryInMs = ALREADY_RUNNING_RETRY_MS)
            }
        // Example: `run kind=FLUSH outcome=NOT_YET reason=- sent=0 retryInMs=2000`.
        return "run kind=${kind.name} outcome=${line.outcome} reason=${line.reason} sent=${line.sent} retryInMs=${line.retryInMs ?: "-"}"
    }

    /** @property reason `"-"` when the outcome carries no stop reason. @property retryInMs `null` when not a hold. */
    private data class RunLine(val outcome: String, val reason: String, val sent: Int, val retryInMs: Long?)

    private enum class Kind { FLUSH, SYNC }

    /** Most recent run's outcome, or `null` before the first. */
    @Volatile
    var last: RunOutcome? = null
        private set
}
