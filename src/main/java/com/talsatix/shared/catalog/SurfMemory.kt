package com.talsatix.shared.catalog

/**
 * Memoria entre sesiones del surf.
 *  - shown: páginas ya vistas.
 *  - nope: ids descartados, persistentes entre sesiones.
 */

data class SurfMemory(val shown: List<Shown>, val nope: List<String>)
