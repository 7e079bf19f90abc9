/*
 * Holds a restored playback snapshot: the current item, its item list and index, position,
 * optional duration, optional account, and an optional seeked offset.
 */
package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId

data class Restored(
    val item: PlayableItem,
    val items: List<PlayableItem>,
    val index: Int,
    val positionMs: Long,
    val durationMs: Long?,
    val account: AccountId?,
    val seekedMs: Long? = null,
)
