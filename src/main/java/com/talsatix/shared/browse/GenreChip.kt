package com.talsatix.shared.browse

/** A genre chip: display name, slug and count. */
data class GenreChip(
    val name: String,
    val slug: String,
    val count: Int,
)
