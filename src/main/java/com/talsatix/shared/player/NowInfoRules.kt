package com.talsatix.shared.player

import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.station.isStationId
import com.talsatix.shared.station.stationInfoArg

/**
 * Maps the focused item to where its thumb link/icon goes. Pure over
 * [PlayableItem]: radio needs a resolvable slug ([stationInfoArg]); shows,
 * episodes and books need catalog slugs. Null = no info target.
 */
fun nowInfoTarget(item: PlayableItem?): NowInfoTarget? {
  if (item == null) return null
  return when (item.kind) {
    PlayableKind.RADIO -> {
      // liveId is null when the id, minus any "radio:" prefix, is not a station id; stationInfoArg
      // may still resolve from the slug.
      val liveId = item.id.removePrefix("radio:").takeIf { isStationId(it) }
      stationInfoArg(item.stationSlug, liveId)?.let { arg ->
        NowInfoTarget.Station(pageArg = arg, liveId = liveId)
      }
    }
    PlayableKind.PODCAST_EPISODE -> {
      val show = item.ref?.podcastSlug?.takeIf { isCatalogSlug(it) }
      val episode = item.ref?.episodeSlug?.takeIf { isCatalogSlug(it) }
      if (show != null && episode != null) {
        NowInfoTarget.Episode(show, episode, item.ref?.parentId, item.ref?.id)
      } else null
    }
    PlayableKind.AUDIOBOOK_CHAPTER -> {
      val book = item.ref?.bookSlug?.takeIf { isCatalogSlug(it) }
      val chapter = item.ref?.id
      if (book != null && chapter != null) NowInfoTarget.Chapter(book, chapter) else null
    }
  }
}

/**
 * Which sections the sheet lists for a target, in order, driven by which data
 * is present. [NowSection.QUIET] is listed only when no other section is, no
 * value arrived ([NowSectionInput.anyValue]) and something failed
 * ([NowSectionInput.failed]).
 */
fun nowSections(i: NowSectionInput): List<NowSection> {
  val target = i.target ?: return emptyList()
  val out = ArrayList<NowSection>(5)
  when (target) {
    is NowInfoTarget.Station -> {
      if (i.onAir) out += NowSection.ON_AIR
      if (i.recent) out += NowSection.PLAYED
      if (i.station) out += NowSection.STATION_ABOUT
    }
    is NowInfoTarget.Episode -> {
      if (i.episode) out += NowSection.SHOW
      if (i.description) out += NowSection.EPISODE_ABOUT
    }
    is NowInfoTarget.Chapter -> {
      if (i.book) out += NowSection.BOOK
      if (i.chapters) out += NowSection.CHAPTERS
      // BOOK_ABOUT shares the BOOK flag but stays after CHAPTERS to keep section order.
      if (i.book) out += NowSection.BOOK_ABOUT
    }
  }
  // GO_TO and RELATED are appended after this check, so they never suppress QUIET.
  if (out.isEmpty() && !i.anyValue && i.failed) out += NowSection.QUIET
  if (i.bottomGoTo) out += NowSection.GO_TO
  if (target is NowInfoTarget.Station && i.related) out += NowSection.RELATED
  return out
}

/**
 * A chapter-list tap: no-op on the playing chapter; in playlist mode, tapping
 * an up-next queue entry is a [ChapterTap.Jump] to its queue index; otherwise
 * a known chapter is a [ChapterTap.Start] at its chapter index, and an unknown
 * one is a no-op. [ChapterTap.Jump]/[ChapterTap.Start] carry no media — the
 * caller resolves.
 */
fun chapterTap(
  tappedId: String,
  chapterIds: List<String>,
  currentId: String?,
  queueIds: List<String>,
  queueCurrent: Int,
  playlistMode: Boolean,
): ChapterTap {
  // A null currentId never equals tappedId, so nothing counts as playing.
  if (tappedId == currentId) return ChapterTap.None
  if (playlistMode) {
    // Only up-next entries are searched, so taps on earlier queue entries fall through to the
    // chapter lookup.
    for (i in upNextIndices(queueIds.size, queueCurrent)) {
      if (queueIds[i] == tappedId) return ChapterTap.Jump(i)
    }
  }
  val at = chapterIds.indexOf(tappedId)
  return if (at >= 0) ChapterTap.Start(at) else ChapterTap.None
}

const val LIVE_POLL_MS = 8_000L
const val LIVE_POLL_MAX_MS = 60_000L
const val LIVE_POLL_TITLE_MS = 2_000L
const val LIVE_POLL_STEADY_MS = 30_000L

/**
 * Live "now on air" poll cadence: [LIVE_POLL_MS] when no local title change is
 * known, [LIVE_POLL_TITLE_MS] right after the title changed and
 * [LIVE_POLL_STEADY_MS] afterwards; exponential backoff on failure capped at
 * [LIVE_POLL_MAX_MS].
 *
 * @param failures consecutive failed ticks.
 * @param localTitleChangedAtMs when the current title last moved.
 * @param nowMs current time, only read when [failures] is 0.
 */
fun livePollDelayMs(failures: Int, localTitleChangedAtMs: Long? = null, nowMs: Long = 0L): Long = when {
  // Capping here keeps the shift count small; Kotlin's Long shl uses only the low six bits, so a
  // large failure count would wrap to a short delay.
  failures >= 4 -> LIVE_POLL_MAX_MS
  // 1 failure gives 16 s, 2 give 32 s, and 3 would give 64 s, capped to 60 s.
  failures > 0 -> minOf(LIVE_POLL_MS shl failures, LIVE_POLL_MAX_MS)
  // No title change seen → plain steady poll.
  localTitleChangedAtMs == null -> LIVE_POLL_MS
  // Within 2 s of a title change, poll every 2 s; later, every 30 s.
  nowMs - localTitleChangedAtMs < LIVE_POLL_TITLE_MS -> LIVE_POLL_TITLE_MS
  else -> LIVE_POLL_STEADY_MS
}

/** The live "now on air" title a station tune already knows locally — the
 *  published title while it still belongs to [item]; null when the stream
 *  carries no title or only repeats the item's own title. */
fun localStreamTitle(now: NowState?, item: PlayableItem?): String? =
  now?.takeIf { it.kind.isLive && item != null && it.mediaId == item.id }
    ?.title?.takeIf { it.isNotBlank() && it != item?.title }
