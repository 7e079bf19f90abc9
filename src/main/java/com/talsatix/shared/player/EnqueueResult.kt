/*
 * Outcome codes carried by EnqueueOp.Refused and EnqueueMany.result.
 */
package com.talsatix.shared.player

enum class EnqueueResult {
    OK,
    CURRENT,
    FULL,
    REFUSED,
    NO_PLAYER,
    FAILED,
}
