/*
 * Ranks a station, with nullable nowTitle and nowArtist defaulting to null.
 */
package com.talsatix.shared.catalog

data class LiveHot(
    val rank: Int, val station: CatalogStation,
    val nowTitle: String? = null, val nowArtist: String? = null,
)
