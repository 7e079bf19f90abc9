/*
 * Value pairing an OutboxOp with an item key and an integer status, compared field by field.
 */
package com.talsatix.shared.sync

data class RejectedEntry(val op: OutboxOp, val itemKey: String, val status: Int)
