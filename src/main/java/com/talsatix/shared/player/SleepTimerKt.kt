@file:JvmName("SleepTimerKt")

package com.talsatix.shared.player

/** The choices the picker offers (minutes). */
val SLEEP_MINUTES = listOf(15, 30, 45, 60)

/** Fade-out length at the end of a timed sleep. */
const val SLEEP_FADE_MS = 20_000L

/** The effective volume for [mode] at wall-clock [nowMs]: 1 until the final [SLEEP_FADE_MS], then a linear fade to 0.
 *  Modes other than [SleepMode.Timed] report full volume here. */
fun sleepVolume(mode: SleepMode, nowMs: Long): Float {
  if (mode !is SleepMode.Timed) return 1f
  val remaining = mode.endsAtMs - nowMs
  if (remaining >= SLEEP_FADE_MS) return 1f
  if (remaining <= 0L) return 0f
  return remaining / SLEEP_FADE_MS.toFloat()
}

/** True when the timer has elapsed at [nowMs] and the stop should fire. */
fun sleepDue(mode: SleepMode, nowMs: Long): Boolean = mode is SleepMode.Timed && nowMs >= mode.endsAtMs

/** Whole minutes left at [nowMs], rounded up (a 29:59 remain reads "30"); null when not running. */
fun sleepRemainingMinutes(mode: SleepMode, nowMs: Long): Int? {
  if (mode !is SleepMode.Timed) return null
  val remaining = (mode.endsAtMs - nowMs).coerceAtLeast(0L)
  return ((remaining + 59_999L) / 60_000L).toInt()
}

/**
 * Eligibility for "End of Episode": only a stream that is not live and has a known duration may sleep at its end.
 */
fun sleepEndAllowed(live: Boolean, hasDuration: Boolean): Boolean = !live && hasDuration
