package com.talsatix.shared.catalog

/**
 * Stable id of a home-feed shelf.
 */
enum class ShelfId { TRENDING, HOT, POPULAR_PODCASTS, MOST_PLAYED_PODCASTS, POPULAR_BOOKS, CLIPS }
