/*
 * Bundles a rule string with an optional song and station.
 */
package com.talsatix.shared.catalog

data class LiveHero(
    val rule: String,
    val song: LiveSong? = null,
    val station: CatalogStation? = null,
)
