/*
 * Builds site paths by passing each slug through pathSegment and joining it to a fixed prefix;
 * stations use their canonicalPath when it is set.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.sync.pathSegment

/** Canonical site paths. */

fun stationPath(station: CatalogStation): String =
    station.canonicalPath ?: "/station/${pathSegment(station.slug)}"

fun podcastPath(slug: String): String = "/podcast/${pathSegment(slug)}"

fun episodePath(podcastSlug: String, episodeSlug: String): String =
    "/listen/podcast/${pathSegment(podcastSlug)}/${pathSegment(episodeSlug)}"

fun bookPath(slug: String): String = "/listen/audiobook/${pathSegment(slug)}"

fun artistPath(slug: String): String = "/artist/${pathSegment(slug)}"

/**
 * Gives the same string as stationPath's fallback, for callers that hold only a slug and not a
 * CatalogStation.
 */
fun stationSlugPath(slug: String): String = "/station/${pathSegment(slug)}"

fun reportPath(slug: String): String = "/report/${pathSegment(slug)}"
