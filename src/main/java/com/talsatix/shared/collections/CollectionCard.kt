package com.talsatix.shared.collections

/** One card in the collections hub. */
data class CollectionCard(
    val id: String,
    val slug: String,
    val name: String,
    val description: String? = null,
    val cover: String? = null,
    val type: String,
    val itemCount: Int = 0,
    val owner: String? = null,
    val featured: Boolean = false,
    val ownerAvatar: String? = null,
)
