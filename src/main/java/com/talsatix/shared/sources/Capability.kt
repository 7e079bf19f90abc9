package com.talsatix.shared.sources

/**
 * What a request does, which origin it reads, whether it is a discovery lookup, and the order of
 * routes the router tries.
 */
enum class Capability(
    val source: Source,
    val discovery: Boolean,

    /** The routing order. */
    val order: List<Route>,
) {
    /**
     * Refreshes read a local copy first and reach the server only after the direct fetch fails.
     */
    FOLLOWED_FEED_REFRESH(
        source = Source.FEED,
        discovery = false,
        order = listOf(Route.LOCAL, Route.DIRECT, Route.SERVER),
    ),
    ENCLOSURE_REFRESH(
        source = Source.FEED,
        discovery = false,
        order = listOf(Route.LOCAL, Route.DIRECT, Route.SERVER),
    ),
    /**
     * Discovery lookups never try LOCAL: direct first, then the server as fallback.
     */
    PODCAST_SEARCH(
        source = Source.APPLE,
        discovery = true,
        order = listOf(Route.DIRECT, Route.SERVER),
    ),
    /**
     * The only capability that asks the server before going direct.
     */
    STATION_DIRECTORY(
        source = Source.RADIO_BROWSER,
        discovery = true,
        order = listOf(Route.SERVER, Route.DIRECT),
    ),
    ;
}
