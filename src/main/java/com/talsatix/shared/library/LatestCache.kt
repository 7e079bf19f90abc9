package com.talsatix.shared.library

/**
 * The aggregated "Recently released" cache: when it was built, the probed
 * shows and the aggregated episode list.
 */
data class LatestCache(val at: Long, val shows: Set<String>, val episodes: List<LatestEpisode>)
