package com.talsatix.shared.collections

import com.talsatix.shared.nav.Screen

/** One row of a collection. `target` is the screen it leads to, if any. */
data class CollectionItem(
    val id: String,
    val type: String,
    val name: String,
    val subtitle: String? = null,
    val image: String? = null,
    val note: String? = null,
    val target: Screen? = null,
)
