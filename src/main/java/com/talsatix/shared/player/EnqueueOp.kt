/*
 * A sealed set of queue edits: insert at, move from/to, unchanged at, or refused with an
 * EnqueueResult.
 */
package com.talsatix.shared.player

sealed interface EnqueueOp {
    data class Insert(
        val at: Int,
    ) : EnqueueOp

    data class Move(
        val from: Int,
        val to: Int,
    ) : EnqueueOp

    data class Unchanged(
        val at: Int,
    ) : EnqueueOp

    data class Refused(
        val result: EnqueueResult,
    ) : EnqueueOp
}
