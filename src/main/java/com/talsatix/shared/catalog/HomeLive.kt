package com.talsatix.shared.catalog

/**
 * The live parts of the home page.
 */
data class HomeLive(
    val hero: LiveHero? = null,
    val chart: List<LiveChartRow> = emptyList(),
    val hot: List<LiveHot> = emptyList(),
    val shows: List<LiveShow> = emptyList(),
    val world: List<LiveWorldTile> = emptyList(),
)
