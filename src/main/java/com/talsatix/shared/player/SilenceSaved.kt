package com.talsatix.shared.player

import java.util.concurrent.Executor

/**
 * The accumulating total of listening time the skip-silence cut has given back, the backing for the
 * player's "silence saved" readout.
 *
 * The total is persisted and never reset. Each [poll] reads how many frames the cut has discarded so far; when that
 * count drops (the window was rebuilt, so the count restarted) or the cut is off, the comparison simply starts fresh
 * and nothing is banked for the gap.
 *
 * Discarded frames are converted to milliseconds at the stream's sample rate and divided by the playback speed, so the
 * readout counts heard time at any speed.
 *
 * The stored total is read once, in the background, at construction and added to whatever was banked meanwhile; until
 * it has arrived the readout is not shown and nothing is written back.
 */
class SilenceSaved(
  /** Reads the stored millisecond total (`null` when nothing has been saved yet); called on [io]. */
  private val readStored: () -> String?,
  private val writeStored: (String) -> Unit,
  private val io: Executor,
  private val main: Executor,
  private val show: (Long) -> Unit,
  /** The cut's lifetime count of discarded frames. */
  private val skippedFrames: () -> Long,
  /** The stream's sample rate (Hz); nothing is banked while it is 0 or less. */
  private val sampleRate: () -> Int,
  private val speed: () -> Float,
  /** Whether the cut is on; while it is off nothing is banked. */
  private val trimOn: () -> Boolean,
  private val log: (String) -> Unit = {},
) {
  private var total = 0L
  private var carry = 0.0
  private var last = 0L
  private var loaded = false

  init {
    // The only persistence read: read on io, then add the stored value to the total on main.
    io.execute {
      val stored = readStored()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
      main.execute {
        total += stored
        loaded = true
        show(total)
      }
    }
  }

  /** Banks frames discarded since the last poll into the running total. */
  fun poll() {
    val now = skippedFrames()
    val delta = now - last
    if (delta < 0 || !trimOn()) {
      last = now // a rebuilt window restarted the count, and nothing is banked while the cut is off
      return
    }
    val rate = sampleRate()
    if (delta == 0L || rate <= 0) return
    last = now
    // output frames -> source milliseconds -> heard milliseconds at the current speed
    carry += delta * 1000.0 / rate / speed().coerceAtLeast(MIN_SPEED)
    val whole = carry.toLong()
    if (whole <= 0) return
    carry -= whole
    total += whole
    if (loaded) show(total)
    val value = total // snapshot of the total for the log line and the background write
    log("saved total=$value added=$whole")
    if (loaded) io.execute { writeStored(value.toString()) }
  }

  private companion object {
    const val MIN_SPEED = 0.1f
  }
}
