package com.talsatix.shared.car

/** A scan row with its [step] and [label]; step 4 is the alert step. */
data class CarScan(val step: Int, val label: CarText, val keepable: Boolean = true) {
    /**
     * Computed on each read, so a copy() with another step follows along.
     */
    val alert: Boolean get() = step == 4
}
