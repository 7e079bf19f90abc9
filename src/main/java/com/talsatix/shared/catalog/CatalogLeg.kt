package com.talsatix.shared.catalog

/** The four catalog browse legs. */
enum class CatalogLeg {
    /**
     * Reordering constants changes their ordinal values and the order of entries.
     */
    HOME_PAGE, CLIPS, SURF, BOOK;
}
