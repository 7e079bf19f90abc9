package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SleepMode

/**
 * The state of what is playing now, as the car shows it.
 */
data class CarNow(
    val kind: PlayableKind,
    val favourite: Boolean = false,
    val following: Boolean = false,
    val behindLive: Boolean = false,
    val hasChapters: Boolean = false,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
    val speed: Float = 1.0f,
    val sleep: SleepMode = SleepMode.Off,
    // Wall clock of the snapshot; 0 by default.
    val nowMs: Long = 0L,
    val surf: Boolean = false,
    val queued: Boolean = false,
    val song: CarSong? = null,
    val scan: CarScan? = null,
    val surfStart: Boolean = false,
)
