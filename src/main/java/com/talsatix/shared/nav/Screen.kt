package com.talsatix.shared.nav

import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.StationHint

/** Every navigable destination. The root tabs live in [Root]. */
sealed interface Screen {
    /** A root tab destination. */
    data class Root(val tab: Tab) : Screen

    /**
     * A data object has a single instance, so every reference to this destination compares equal.
     */
    data object Notifications : Screen
    data object Create : Screen

    /** Registered devices. */
    data object Devices : Screen

    /** Listening preferences. */
    data object Preferences : Screen

    /** Account settings. */
    data object Account : Screen

    data object Surf : Screen

    /** Active queue of the now-playing item. */
    data class PlayStation(val slug: String, val hint: StationHint? = null) : Screen

    /** The Up Next queue. */
    data object UpNext : Screen

    /** Search-results route for a typed query. */
    data class Results(val query: String, val tab: SearchTab = SearchTab.ALL) : Screen

    data object Radio : Screen
    data object Nearby : Screen
    data object Genres : Screen
    /**
     * Names one genre by slug, unlike the Genres object.
     */
    data class Genre(val slug: String) : Screen
    data object Locations : Screen
    /**
     * Equality covers both fields, so the same id with a different name is a distinct Screen
     * value.
     */
    data class Country(val id: String, val name: String) : Screen
    data object PodcastHub : Screen

    /** The audiobook hub, separate from [PodcastHub]. */
    data object AudiobookHub : Screen

    data class Show(val slug: String) : Screen
    /** A podcast network and the shows on it. */
    data class Network(val slug: String) : Screen
    /**
     * Both slugs are needed. It equals another Episode only when both match, and never equals a
     * Transcript built from the same pair.
     */
    data class Episode(val podcastSlug: String, val episodeSlug: String) : Screen

    /** A transcript of an episode. */
    data class Transcript(val podcastSlug: String, val episodeSlug: String) : Screen

    data class Book(val slug: String) : Screen
    /** An artist & their music. [song] optionally names a song. */
    data class Artist(val slug: String, val song: String? = null) : Screen
    /** The tracks charts. */
    data object Charts : Screen
    /** The broadcast-radio guide. */
    data object RadioGuide : Screen
    /** Collections browser. */
    data object Collections : Screen
    /** A collection & its items. */
    data class Collection(val slug: String) : Screen

    /** A share-friendly clip, identified by [code]. */
    data class Clip(val code: String) : Screen
    /** A CMS page by [path]. */
    data class Page(val path: String) : Screen
}
