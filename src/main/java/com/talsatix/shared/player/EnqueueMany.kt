/*
 * Carries a list, a count of added items and an EnqueueResult.
 */
package com.talsatix.shared.player

data class EnqueueMany<out T>(
    val list: List<T>,
    val added: Int,
    val result: EnqueueResult,
)
