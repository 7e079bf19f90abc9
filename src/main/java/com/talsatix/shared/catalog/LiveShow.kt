/*
 * Ranked show entry; image defaults to null and minutes to zero.
 */
package com.talsatix.shared.catalog

data class LiveShow(
    val rank: Int, val title: String, val slug: String, val image: String? = null, val minutes: Int = 0,
)
