package com.talsatix.shared.nav

/**
 * Where a site URL lands: a [Tab] root, a hub [Screen], or Search with an
 * optional query.
 */
sealed interface SiteSection {
    /**
     * Equality is structural, so sections for the same tab compare equal.
     */
    data class TabRoot(val tab: Tab) : SiteSection
    data class Hub(val screen: Screen) : SiteSection
    /** Search tab, optionally pre-seeded with a query. */
    data class Search(val query: String?) : SiteSection
}
