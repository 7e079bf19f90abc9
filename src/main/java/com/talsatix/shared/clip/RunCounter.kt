package com.talsatix.shared.clip

// --- Run counter ---
class RunCounter(private val limit: Int = ClipDrift.RUN_LIMIT) {
    var count: Int = 0
        private set
    /**
     * With limit 3, the third call returns true, and later calls stay true until reset.
     */
    fun fail(): Boolean { count++; return count >= limit }   // true once the failure count reaches the limit
    fun reset() { count = 0 }
}
