package com.talsatix.shared.sources

/**
 * Cadencia de refresco de un feed. Pura y sin estado: solo calcula CUÁNDO toca
 * el próximo vuelo.
 */
object FeedSchedule {

    /** Cadencia de éxito: 30 min. */
    const val SUCCESS_MS = 30 * 60 * 1000L

    /** Techo del backoff: un feed roto vuelve a probarse como mucho cada 24 h. */
    const val MAX_BACKOFF_MS = 24 * 60 * 60 * 1000L

    /** Espera larga (24 h) para feeds denegados. */
    const val DENIED_MS = 24 * 60 * 60 * 1000L

    /** Backoff = 30 min · 2^(fails-1), capado a 24 h. */
    fun backoffMs(failCount: Int): Long = when {
        // Zero or negative counts also get the 30 min base. Three fails give 30 min shl 2 = 120
        // min.
        failCount <= 1 -> SUCCESS_MS
        // Returning early also keeps shl away from large counts, since Long shifts use only the
        // low 6 bits of the distance.
        failCount > 7 -> MAX_BACKOFF_MS   // techo: 30 min · 2^6 = 1920 min > 24 h
        else -> minOf(MAX_BACKOFF_MS, SUCCESS_MS shl (failCount - 1))
    }

    /**
     * Techo de la espera tras un UNCHANGED (304): la siguiente espera CRECE (×2 por
     * revisita seguida, desde la base) hasta este techo.
     */
    const val MAX_UNCHANGED_MS = 2 * 60 * 60 * 1000L

    /**
     * Espera tras un UNCHANGED (304): ×2 desde la MAYOR entre la base y la espera
     * previa, capado a [MAX_UNCHANGED_MS]. Cualquier otro resultado vuelve a la base.
     */
    fun unchangedWaitMs(previousOutcome: String?, previousWaitMs: Long): Long =
        if (previousOutcome != "UNCHANGED") SUCCESS_MS
        else minOf(MAX_UNCHANGED_MS, maxOf(SUCCESS_MS, previousWaitMs) * 2)
}
