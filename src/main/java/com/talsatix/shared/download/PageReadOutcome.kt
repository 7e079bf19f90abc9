package com.talsatix.shared.download

/**
 * Resultado de una corrida de lectura: [pages] son las lecturas a aplicar, [result] es el
 * desenlace de la corrida y [failed] cuenta las lecturas que fallaron.
 */
data class PageReadOutcome(val result: AutoResult, val pages: List<ShowPageRead>, val failed: Int)
