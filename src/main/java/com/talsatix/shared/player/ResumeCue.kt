/*
 * Pairs an item list and an index with a set of string tail ids.
 */
package com.talsatix.shared.player

data class ResumeCue(
    val items: List<PlayableItem>,
    val index: Int,
    val tailIds: Set<String>,
)
