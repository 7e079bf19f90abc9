@file:JvmName("CarScanKt")

package com.talsatix.shared.car

import com.talsatix.shared.surf.AdvanceKind
import com.talsatix.shared.surf.AdvancePhase
import com.talsatix.shared.surf.AdvanceView
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/** Number of scan steps: four counting steps plus the final alert step. */
const val CAR_SCAN_STEPS = 5

/** `null` unless the advance is counting, held or warning with seconds left. */
fun carScan(
    view: AdvanceView,
    remainingMs: Long,
    kind: AdvanceKind,
    warningMs: Long = 5_000,
): CarScan? =
    when (view.phase) {
        AdvancePhase.COUNTING, AdvancePhase.HELD, AdvancePhase.WARNING -> {
            // A phase without seconds left shows nothing.
            if (view.remainingSeconds == null) {
                null
            } else {
                CarScan(
                    carScanStep(
                        remainingMs = remainingMs,
                        totalMs = maxOf(kind.budgetMs, warningMs),
                        warningMs = warningMs,
                    ),
                    CarText.Res(
                        if (kind == AdvanceKind.RADIO) {
                            CarStr.CAR_SCAN_SURFING_STATIONS
                        } else {
                            CarStr.CAR_SCAN_SURFING
                        },
                    ),
                )
            }
        }
        else -> null
    }

/** Maps the remaining time to a step; the warning window is the last step. */
fun carScanStep(remainingMs: Long, totalMs: Long, warningMs: Long = 5_000): Int {
    // Anywhere inside the warning window maps to the alert step (4).
    if (remainingMs <= warningMs) return CAR_SCAN_STEPS - 1
    // Clamped to at least 1 so the division below cannot be by zero when the budget is no longer
    // than the warning.
    val quiet = (totalMs - warningMs).coerceAtLeast(1L)
    val elapsed = (totalMs - remainingMs).coerceIn(0L, quiet)
    // The cap of 3 keeps counting out of the alert step when elapsed reaches quiet. For example,
    // with total 25000 and warning 5000, quiet is 20000, and remaining 15000 gives 10000*4/20000 =
    // 2.
    return ((elapsed * (CAR_SCAN_STEPS - 1)) / quiet).toInt().coerceAtMost(CAR_SCAN_STEPS - 2)
}
