package com.talsatix.shared.player

import kotlin.random.Random

/**
 * Whole policy of live reconnect as a pure, observable state machine:
 *   • backoff on [LiveReconnect.baseDelayMs] with up to 25% upward jitter;
 *   • [LiveReconnect.isRetryable] decides which failures retry at all;
 *   • retrying is bounded by [giveUpAfterMs] total outage time;
 *   • 30 s of real playback before a failure ends the run.
 *
 * [onPlaying] marks when actual playback started; on the next failure, if ≥ the playback window
 * played, this retry opens a fresh streak.
 */
class LiveRetryPolicy(
    private val now: () -> Long,
    private val random: Random,
    private val giveUpAfterMs: Long = LiveReconnect.GIVE_UP_AFTER_MS,
) {
    private var streakStart: Long? = null
    private var attempts = 0
    private var playingSince: Long? = null

    /** Playback started; later calls before the next failure are ignored. */
    fun onPlaying() {
        // The window is timed from the first call after the last failure.
        if (playingSince == null) playingSince = now()
    }

    /** Decide the fate of a failure. When [wanted] is false the streak ends and the status is NORMAL. */
    fun onFailure(failure: StreamFailure, wanted: Boolean): RetryDecision {
        val t = now()
        val played = playingSince
        // Every failure consumes the mark, so each playback window is measured separately.
        playingSince = null
        // A real stretch of playback in between makes the next drop a NEW streak.
        if (played != null && t - played >= LiveReconnect.STREAK_ENDS_AFTER_PLAYED_MS) endStreak()
        // Not wanted any more: retries stop and the streak resets.
        if (!wanted) {
            endStreak()
            return RetryDecision(null, LiveStatus.NORMAL)
        }
        // The first failure of a streak starts the outage clock, so its elapsed is 0.
        val start = streakStart ?: run { streakStart = t; t }
        // 1-based per streak, matching baseDelayMs.
        attempts += 1
        val streak = attempts
        val elapsed = t - start
        // Non-retryable failures and outages of giveUpAfterMs or longer both end the streak. The
        // next failure starts again at attempt 1.
        if (!LiveReconnect.isRetryable(failure) || elapsed >= giveUpAfterMs) {
            endStreak()
            return RetryDecision(null, LiveStatus.UNREACHABLE, streak, elapsed)
        }
        val base = LiveReconnect.baseDelayMs(streak)
        return RetryDecision(
            base + (base * random.nextDouble() * 0.25).toLong(), LiveStatus.RECONNECTING, streak, elapsed
        )
    }

    private fun endStreak() {
        streakStart = null
        attempts = 0
    }
}
