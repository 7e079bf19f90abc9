/*
 * Pairs one PlayableItem with one AutoReason; both properties are read-only vals.
 */
package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem

data class AutoItem(val item: PlayableItem, val reason: AutoReason)
