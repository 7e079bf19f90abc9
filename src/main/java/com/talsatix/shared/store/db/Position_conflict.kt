package com.talsatix.shared.store.db

/**
 * Un conflicto de reproducción entre este dispositivo y el servidor: la posición, el capítulo y
 * el estado de completado que el servidor tiene para el registro.
 */
data class Position_conflict (
    val account_id: String,
    val kind: String,
    val record_id: String,
    val server_position_ms: Long,
    val server_changed_at_ms: Long,
    val server_chapter_id: String?,
    val server_chapter_number: Long?,
    val server_completed: Long,
)
