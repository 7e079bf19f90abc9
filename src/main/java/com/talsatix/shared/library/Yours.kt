package com.talsatix.shared.library

import com.talsatix.shared.catalog.PlayAction
import com.talsatix.shared.catalog.ShelfCard
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.store.RecentEntry
import com.talsatix.shared.store.RecordKind
import kotlin.math.pow

/** Client "yours" ranking constants. */
const val YOURS_HALF_LIFE_MS = 604_800_000L       // 7 days
const val YOURS_WINDOW_MS = 30L * 86_400_000L     // 30 days
const val YOURS_FAVOURITE_BONUS = 0.5
const val YOURS_MIN = 3
const val YOURS_STRIP = 12
const val TALLY_KEEP = 200L
const val TALLY_PRUNE_MS = 90L * 86_400_000L
const val YOURS_PLAY_MIN_S = 60L                  // seconds until a
                                                  // session counts as a play
const val YOURS_PLAY_SECONDS = 1800.0             // listening seconds worth
                                                  // one play in the score
const val YOURS_SESSION_CAP_S = 4L * 3600L        // most seconds one
                                                  // window counts

/**
 * How many seconds of one flush window count toward a station's tally:
 * clamped to [0, [YOURS_SESSION_CAP_S]].
 */
fun countedSessionSeconds(seconds: Long): Long =
  seconds.coerceIn(0, YOURS_SESSION_CAP_S)

/**
 * The once-per-session play trigger: true only for the flush whose
 * position first crosses [YOURS_PLAY_MIN_S] (previously tallied below
 * the minimum, now at or above it).
 */
fun sessionCountsPlay(tallied: Long, now: Long): Boolean =
  tallied < YOURS_PLAY_MIN_S && now >= YOURS_PLAY_MIN_S

/** Decayed score at [nowMs], anchored to [atMs]. */
fun decayed(score: Double, atMs: Long, nowMs: Long): Double {
  // A stored anchor later than nowMs counts as age zero, so the score never grows past its stored
  // value. A score of 2.0 anchored one half-life ago decays to 1.0.
  val age = (nowMs - atMs).coerceAtLeast(0L)
  return score * 2.0.pow(-age.toDouble() / YOURS_HALF_LIFE_MS)
}

/**
 * Fold one flush's contribution into a station's tally, pure over (its
 * tally, the seconds this window counted, whether the session fires its
 * once-per-session play, now).
 */
fun bump(
  prev: StationTally?,
  stationId: String,
  addSeconds: Long,
  countsPlay: Boolean,
  nowMs: Long,
): StationTally {
  // Negative seconds add nothing to either the seconds total or the score.
  val add = addSeconds.coerceAtLeast(0)
  // The old score is decayed to now before adding, and the result is re-anchored at nowMs. For
  // example, 2.0 anchored seven days ago, plus a play and 900 seconds, gives 1.0 + 1.0 + 0.5 =
  // 2.5.
  val base = prev?.let { decayed(it.score, it.scoreAtMs, nowMs) } ?: 0.0
  return StationTally(
    stationId = stationId,
    plays = (prev?.plays ?: 0L) + if (countsPlay) 1L else 0L,
    listenSeconds = (prev?.listenSeconds ?: 0L) + add,
    score = base +
      (if (countsPlay) 1.0 else 0.0) +
      add / YOURS_PLAY_SECONDS,
    scoreAtMs = nowMs,
    lastPlayedMs = nowMs,
  )
}

/**
 * Rank "your radios": union of active tallies and station favourites;
 * display title first-non-null through play-descriptor-title →
 * favourites row → dropped. Returns all rows heaviest-first; callers
 * apply their own cap.
 */
fun rankYours(
  tallies: List<StationTally>,
  favourites: List<LibraryRow>,
  recents: List<RecentEntry>,
  nowMs: Long,
): List<YoursRow> {
  val tallyById = tallies.associateBy { it.stationId }
  // Favourite list position, used as a tie-break.
  val favOrder = LinkedHashMap<String, Int>()
  val favById = HashMap<String, LibraryRow>()
  favourites.forEachIndexed { i, f ->
    if (f.kind == RecordKind.STATION && f.id !in favOrder) {
      // Only the first row for a duplicate id counts. Its index is the position in the whole list,
      // including non-station rows.
      favOrder[f.id] = i
      favById[f.id] = f
    }
  }
  val recentPlayable = HashMap<String, PlayableItem>()
  for (r in recents) {
    // The first decodable entry per id wins; an entry that fails to decode leaves the id open for
    // a later one.
    if (r.kind == RecordKind.STATION && r.id !in recentPlayable) {
      decodePlayable(r.descriptor)?.let {
        recentPlayable[r.id] = it
      }
    }
  }

  // Candidates: favourites + tally rows whose lastPlayed is inside the
  // recency window.
  val candidateIds = LinkedHashSet<String>()
  for (t in tallies) {
    if (nowMs - t.lastPlayedMs <= YOURS_WINDOW_MS) candidateIds.add(t.stationId)
  }
  // Favourites are candidates whatever their last play time; the set drops duplicate ids.
  candidateIds.addAll(favOrder.keys)

  data class Ranked(val row: YoursRow, val score: Double, val favIdx: Int)

  val ranked = ArrayList<Ranked>()
  for (id in candidateIds) {
    val tally = tallyById[id]
    val fav = favById[id]
    val play = recentPlayable[id]
    // first-non-null through play-descriptor-title → favourites row;
    // a station with no name is dropped.
    val title = play?.title ?: fav?.title ?: continue
    val base = tally?.let { decayed(it.score, it.scoreAtMs, nowMs) } ?: 0.0
    // The bonus is worth half a play, or 900 listening seconds.
    val score = base + if (fav != null) YOURS_FAVOURITE_BONUS else 0.0
    ranked.add(
      Ranked(
        row = YoursRow(
          id = id,
          slug = play?.stationSlug ?: fav?.slug,
          title = title,
          subtitle = if (play != null) play.subtitle else fav?.subtitle,
          artwork = if (play != null) play.artwork else fav?.artwork,
          play = play,
          plays = tally?.plays ?: 0L,
          lastPlayedMs = tally?.lastPlayedMs,
          favourite = fav != null,
        ),
        score = score,
        favIdx = favOrder[id] ?: Int.MAX_VALUE,
      ),
    )
  }
  ranked.sortWith(
    compareByDescending<Ranked> { it.score }
      .thenByDescending { it.row.lastPlayedMs ?: Long.MIN_VALUE }
      .thenBy { it.favIdx }
      .thenBy { it.row.id },
  )
  return ranked.map { it.row }
}

/** A "your radios" row as a live station shelf card. */
fun yoursCard(row: YoursRow): ShelfCard = ShelfCard(
  id = "radio:${row.id}",
  title = row.title,
  subtitle = row.subtitle,
  artwork = row.artwork,
  live = true,
  logo = true,
  play = row.play?.let { PlayAction.Now(listOf(it)) },
  stationSlug = row.slug,
)
