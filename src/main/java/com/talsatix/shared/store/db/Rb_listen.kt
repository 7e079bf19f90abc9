package com.talsatix.shared.store.db

/**
 * Una escucha de Radio Browser: segundos acumulados durante una sesión de reproducción concreta
 * de una estación.
 */
data class Rb_listen (
    val account_id: String,
    val client_id: String,
    val rb_uuid: String,
    val started_at_ms: Long,
    val listen_seconds: Long,
    val changed_at_ms: Long,
)
