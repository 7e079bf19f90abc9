package com.talsatix.shared.catalog

import com.talsatix.shared.nav.Screen

/**
 * Shelf → hub destination for "See all". Only [ShelfId.CLIPS] has no hub.
 */
fun shelfHub(id: ShelfId): Screen? = when (id) {
    // No else branch, so adding a ShelfId won't compile until it is mapped here.
    ShelfId.TRENDING, ShelfId.HOT -> Screen.Radio
    ShelfId.POPULAR_PODCASTS, ShelfId.MOST_PLAYED_PODCASTS -> Screen.PodcastHub
    ShelfId.POPULAR_BOOKS -> Screen.AudiobookHub
    ShelfId.CLIPS -> null
}
