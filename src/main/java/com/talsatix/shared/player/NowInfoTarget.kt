package com.talsatix.shared.player

/**
 * Where an ambient thumb link or info icon goes: a station, episode or
 * chapter page.
 */
sealed interface NowInfoTarget {
  /** Station page for [pageArg]; [liveId] is the live station id, when known. */
  data class Station(val pageArg: String, val liveId: String?) : NowInfoTarget
  /** Episode page for the show/episode slugs; [podcastId] and [episodeId] are
   *  the playing item's parent and own ids, when known. */
  data class Episode(val podcastSlug: String, val episodeSlug: String, val podcastId: String? = null, val episodeId: String? = null) : NowInfoTarget
  /** Chapter list of a book, at [chapterId]. */
  data class Chapter(val bookSlug: String, val chapterId: String) : NowInfoTarget
}
