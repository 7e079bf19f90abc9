package com.talsatix.shared.radioguide

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.stationPlayable

/**
 * A station airing a show; playable only when the catalog resolves a stream for it.
 */
data class GuideStation(val station: CatalogStation, val primary: Boolean) {
    /**
     * A getter, so the catalog check reruns on every read rather than once.
     */
    val playable: Boolean get() = stationPlayable(station, emptyMap()) != null
}
