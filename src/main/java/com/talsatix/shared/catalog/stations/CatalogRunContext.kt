package com.talsatix.shared.catalog.stations

import com.talsatix.shared.sources.SourceTransport

/**
 * Everything one catalog-sync attempt needs about the moment and the network, bundled into a
 * single parameter. All wall-clock values are injected by the caller.
 *
 * @property origin the catalog origin to sync from.
 * @property transport the chosen egress for the sync.
 * @property nowMs caller-injected "now" (ms since epoch).
 * @property deadlineMs caller-set deadline (ms since epoch) bounding the run.
 * @property manual true for a user-initiated refresh; false for an automatic one.
 * @property policyCatalogEnabled platform-policy catalog toggle.
 * @property minDeltaIntervalMs minimum interval between delta syncs (phone default 6 h).
 */
data class CatalogRunContext(
    val origin: String,
    val transport: SourceTransport,
    val nowMs: Long,
    val deadlineMs: Long,
    val manual: Boolean = false,
    val policyCatalogEnabled: Boolean = true,
    val minDeltaIntervalMs: Long = PHONE_DELTA_INTERVAL_MS,
) {

    /**
     * The constructor defaults to the phone interval, so desktop callers must pass
     * DESKTOP_DELTA_INTERVAL_MS explicitly. The values work out to 21,600,000 ms for 6 h and
     * 3,600,000 ms for 1 h, comparable directly against nowMs.
     */
    companion object {
        /** Phone default minimum interval between delta syncs: 6 h. */
        const val PHONE_DELTA_INTERVAL_MS: Long = 6L * 60 * 60 * 1000

        /** Desktop default minimum interval between delta syncs: 1 h. */
        const val DESKTOP_DELTA_INTERVAL_MS: Long = 60L * 60 * 1000
    }
}
