package com.talsatix.shared.search

import com.talsatix.shared.catalog.isBookSlug
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.stationHint

/**
 * A result row's screen. A podcast or book slug that fails its slug check routes to null rather than a screen that
 * could only fail.
 */
fun rowScreen(row: SearchRow): Screen? = when (row.kind) {
    // Stations skip any slug check, and their hint is built from the row's title and image.
    ResultKind.STATION -> Screen.PlayStation(row.slug, stationHint(row.title, row.image))
    ResultKind.PODCAST -> if (isCatalogSlug(row.slug)) Screen.Show(row.slug) else null
    ResultKind.BOOK -> if (isBookSlug(row.slug)) Screen.Book(row.slug) else null
}
