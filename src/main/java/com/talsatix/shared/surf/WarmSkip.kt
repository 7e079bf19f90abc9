package com.talsatix.shared.surf

/** Why the next item isn't warmed, as answered by the gate passed to [SurfWarm.step]. */
enum class WarmSkip {
    /**
     * In the held branch any value releases as GATE; the specific value reaches the host only in a
     * Skip.
     */
    OFF,
    OFFLINE,
    METERED,
    DATA_SAVER,
    LOW_DATA,
    BATTERY_SAVER,
}
