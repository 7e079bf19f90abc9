package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode

/** One row in the episode list: either a season divider or an episode. */
sealed interface ShowListRow {
    /**
     * filterRows keeps a head only when an episode after it survives.
     */
    data class SeasonHead(val season: Int, val beforeId: String) : ShowListRow
    data class Episode(val episode: CatalogEpisode) : ShowListRow
}
