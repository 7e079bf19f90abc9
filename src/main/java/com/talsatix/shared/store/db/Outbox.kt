/*
 * Carries one outbox row: a sequence number, account, operation, item key, nullable fields an
 * operation may leave unset, a change time, generation and attempt counters.
 */
package com.talsatix.shared.store.db

data class Outbox(
    val seq: Long,
    val account_id: String,
    val op: String,
    val item_key: String,
    val parent_id: String?,
    val desired_on: Long?,
    val position_ms: Long?,
    val duration_ms: Long?,
    val completed: Long?,
    val chapter_id: String?,
    val chapter_number: Long?,
    val started_at_ms: Long?,
    val listen_seconds: Long?,
    val changed_at_ms: Long,
    val generation: Long,
    val attempted: Long,
    val attempts: Long,
)
