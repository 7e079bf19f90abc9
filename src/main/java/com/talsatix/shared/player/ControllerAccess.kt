/*
 * Holds four independent boolean flags, each granting one kind of controller access.
 */
package com.talsatix.shared.player

data class ControllerAccess(
    val readsPlayer: Boolean,
    val browses: Boolean,
    val startsItem: Boolean,
    val changesMedia: Boolean,
)
