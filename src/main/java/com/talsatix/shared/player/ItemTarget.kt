package com.talsatix.shared.player

/**
 * One shareable, overflow-actionable entity: a station, episode, chapter, book, or show.
 *
 * [favourite]/[following]/[shareUrl] are null when not known. [extras] is in authored order.
 * [shareable]/[queueable] are declared capabilities of the target.
 */
data class ItemTarget(
    val kind: ItemKind,
    val playable: PlayableItem?,
    val title: String,
    val shareUrl: String? = null,
    val favourite: Boolean? = null,
    val following: Boolean? = null,
    val extras: List<ItemExtra> = emptyList(),
    val shareable: Boolean = false,
    val queueable: Boolean = false,
)
