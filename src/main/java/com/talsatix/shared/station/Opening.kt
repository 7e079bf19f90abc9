package com.talsatix.shared.station

import com.talsatix.shared.player.PlayableItem

/**
 * The single in-flight open attempt.
 *
 * [step] tells which leg the attempt is on; [fail] says why it failed,
 * when it did.
 */
data class Opening(
    val token: Long,
    val slug: String,
    val via: OpenVia,
    val title: String?,
    val artwork: String?,
    val item: PlayableItem?,
    val fromMediaId: String?,
    val startedMs: Long,
    val step: OpenStep,
    val fail: OpenFail?,
)
