package com.talsatix.shared.catalog

/**
 * Fuente de las páginas de arranque del surf.
 */
enum class SurfFirstSource { CACHE, NETWORK, SEED, NONE }
