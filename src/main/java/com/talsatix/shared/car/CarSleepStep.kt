package com.talsatix.shared.car

/** A setting of the sleep timer. */
sealed interface CarSleepStep {
    data object Off : CarSleepStep
    /**
     * Nothing here bounds minutes, so zero or negative values are accepted.
     */
    data class Minutes(val minutes: Int) : CarSleepStep
    data object EndOfItem : CarSleepStep
}
