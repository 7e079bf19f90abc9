package com.talsatix.shared.station

/** What one player emission means for the opening claim. */
sealed interface PlayerEvent {
    data object Keep : PlayerEvent
    data object Done : PlayerEvent
    /**
     * The defaults let callers write Fail() and Cancel() for the player-side cases.
     */
    data class Fail(val fail: OpenFail = OpenFail.PLAYER) : PlayerEvent
    data class Cancel(val by: OpenCancel = OpenCancel.OTHER) : PlayerEvent
}
