package com.talsatix.shared.sources

/**
 * Why a fetch stopped.
 */
enum class StopReason {
    /**
     * NONE means nothing cut the fetch short.
     */
    NONE,
    DEADLINE,
    BYTES,
    OFF,
    CIRCUIT,
}
