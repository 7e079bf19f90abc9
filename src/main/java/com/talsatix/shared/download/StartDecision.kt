package com.talsatix.shared.download

/**
 * Decisión al arrancar una descarga: arrancar, preguntar al usuario o esperar.
 */
enum class StartDecision { START, ASK, WAIT }
