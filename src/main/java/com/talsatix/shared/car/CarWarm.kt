package com.talsatix.shared.car

import com.talsatix.shared.sync.SyncRequest

/**
 * A feed to fetch ahead of time, with the check that decides whether its result is still
 * wanted for [key].
 */
data class CarWarm(
    val key: String,
    val request: SyncRequest,
    val valid: (key: String) -> Boolean,
)
