@file:JvmName("SkipRulesKt")

package com.talsatix.shared.player

/** How far a tap of the back arrow / forward arrow moves by default, in seconds. */
const val SKIP_BACK_DEFAULT   = 15
const val SKIP_FORWARD_DEFAULT = 30

/** Settings keys for the two skip lengths. */
const val SKIP_BACK_SETTING    = "skip.back"
const val SKIP_FORWARD_SETTING = "skip.forward"

/**
 * The lengths the setting offers, fixed rather than a free value, always in seconds.
 */
val SKIP_BACK_CHOICES    = listOf(5, 10, 15, 30)
val SKIP_FORWARD_CHOICES = listOf(15, 30, 45, 60, 90, 120, 180, 300)

/** Reads a stored length back; anything that is not one of [choices] yields [fallback]. */
fun parseSkip(stored: String?, choices: List<Int>, fallback: Int): Int =
  stored?.trim()?.toIntOrNull()?.takeIf { it in choices } ?: fallback

fun parseSkipBack(stored: String?): Int    = parseSkip(stored, SKIP_BACK_CHOICES,    SKIP_BACK_DEFAULT)
fun parseSkipForward(stored: String?): Int = parseSkip(stored, SKIP_FORWARD_CHOICES, SKIP_FORWARD_DEFAULT)

fun formatSkip(seconds: Int): String = seconds.toString()

/**
 * The number a skip control draws: whole minutes from two minutes up as "Nm", otherwise the bare seconds.
 */
fun skipLabel(seconds: Int): String =
  if (seconds >= 120 && seconds % 60 == 0) "${seconds / 60}m" else seconds.toString()

/**
 * The words for the same length, spelled out in minutes or seconds.
 */
fun skipLong(seconds: Int): String = when {
  seconds >= 120 && seconds % 60 == 0 -> "${seconds / 60} minutes"
  seconds == 1 -> "1 second"
  else -> "$seconds seconds"
}

/** Where a skip lands: [bySeconds] away in [dir], held inside the episode. Pure. */
fun skipTarget(positionMs: Long, durationMs: Long?, bySeconds: Int, dir: SkipDir): Long {
  val moved = positionMs + (if (dir == SkipDir.BACK) -1L else 1L) * bySeconds * 1000L
  val end = durationMs?.takeIf { it > 0 }
  return if (end == null) moved.coerceAtLeast(0L) else moved.coerceIn(0L, end)
}
