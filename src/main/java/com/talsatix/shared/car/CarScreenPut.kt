package com.talsatix.shared.car

/** One upsert for the screen store: replace the body at [key]. */
data class CarScreenPut(val key: String, val body: String)
