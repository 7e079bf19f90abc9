package com.talsatix.shared.catalog

import com.talsatix.shared.sync.pathSegment

/** Canonical site paths. */

fun stationPath(station: CatalogStation): String =
    station.canonicalPath ?: "/station/${station.slug.pathSegment()}"

fun podcastPath(slug: String): String = "/podcast/${slug.pathSegment()}"

/**
 * Podcast "a", episode "b" gives "/listen/podcast/a/b".
 */
fun episodePath(podcastSlug: String, episodeSlug: String): String =
    "/listen/podcast/${podcastSlug.pathSegment()}/${episodeSlug.pathSegment()}"

fun bookPath(slug: String): String = "/listen/audiobook/${slug.pathSegment()}"

fun artistPath(slug: String): String = "/artist/${slug.pathSegment()}"

/**
 * Same form as stationPath's fallback, but never uses canonicalPath, so results can differ for a
 * station.
 */
fun stationSlugPath(slug: String): String = "/station/${slug.pathSegment()}"

fun reportPath(slug: String): String = "/report/${slug.pathSegment()}"
