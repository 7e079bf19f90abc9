package com.talsatix.shared.sources

/**
 * Límite de un host: token-bucket + min-gap + in-flight cap por host.
 * Se inyecta para que el presupuesto se pruebe con tiempo inyectado, sin dormir.
 */
data class HostLimit(
    val burst: Int,
    val perMinute: Int,
    val minGapMs: Long,
    val maxInFlight: Int,
) {
    companion object {
        /**
         * Feeds: a burst of two, then one per second, never closer than 1 s apart.
         */
        val FEED = HostLimit(burst = 2, perMinute = 60, minGapMs = 1000, maxInFlight = 2)
        val APPLE = perMinute(SourcePolicy.APPLE_PER_MINUTE)
        val RADIO_BROWSER = perMinute(SourcePolicy.RADIO_BROWSER_PER_MINUTE)
        val DEEZER = perMinute(SourcePolicy.DEEZER_PER_MINUTE)
        /**
         * Burst equals the rate, so a whole minute's quota may start at once, with no gap.
         */
        fun perMinute(n: Int) = HostLimit(burst = n, perMinute = n, minGapMs = 0, maxInFlight = 2)
    }
}
