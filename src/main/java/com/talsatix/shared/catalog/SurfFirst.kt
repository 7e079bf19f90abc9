package com.talsatix.shared.catalog

/** Páginas de la 1ª página del surf + su fuente. */
data class SurfFirst(val pages: List<SurfPage>, val source: SurfFirstSource)
