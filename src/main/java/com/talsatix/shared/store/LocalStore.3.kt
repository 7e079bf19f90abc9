package com.talsatix.shared.store

import com.talsatix.shared.library.StationTally
import com.talsatix.shared.library.bump
import com.talsatix.shared.nearby.PlaceVisit
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.sync.OutboxOp

/**
 * The on-device store.
 */
class LocalStore : AccountData {
  private val db: TalsaTixDatabase
  private val clock: StoreClock
  private val lock: StoreLock

  /**
   * Called after a committed position write that completes an episode, with the account and
   * the episode's playable id. Anything it throws is swallowed.
   */
  @Volatile var onEpisodeCompleted: ((accountId: AccountId, playableId: String) -> Unit)? = null

  // Position writes held back, one per (account, kind, id): a newer one replaces the older.
  private val positionHolds: LinkedHashMap<HoldKey, HeldPosition> =
    LinkedHashMap()

  // Held listens; beyond 64 the oldest are dropped.
  private val listenHolds: ArrayList<HeldListen> = ArrayList()

  /** A held position write, kept as the inputs to compute its body from when it commits. */
  private class HeldPosition(
    val account: AccountId,
    val input: PositionInput,
    val stampMs: Long,
  )

  // ---- per-account station tallies, used for ranking and never shown.

  /** Counts one listen against a station's tally, then drops tallies older than 90 days and
   * keeps at most 200. Any write failure is reported as [WriteResult.REFUSED_DISK_FULL]
   * rather than thrown. */
  fun tallyListen(
    account: AccountId,
    stationId: String,
    addSeconds: Long,
    countsPlay: Boolean,
    notify: Boolean,
    atMs: Long = clock.wallMs(),
  ): WriteResult = lock.withLock {
    val now = atMs
    val ok = try {
      commitWithRetry(notify) {
        val q = db.stationTallyQueries
        val prev = q.selectTally(account.value, stationId).executeAsOneOrNull()?.let {
          StationTally(it.station_id, it.plays, it.listen_seconds, it.score, it.score_at_ms, it.last_played_ms)
        }
        // prev is null for a station's first listen.
        val t = bump(prev, stationId, addSeconds, countsPlay, now)
        q.putTally(account.value, stationId, t.plays, t.listenSeconds, t.score, t.scoreAtMs, t.lastPlayedMs)
        // 7776000000 ms is 90 days (90 × 86,400,000), so tallies whose cutoff falls before now
        // minus 90 days are pruned before the trim to 200.
        q.pruneTally(account.value, now - 7776000000L)
        q.trimTally(account.value, 200L)
      }
    } catch (e: Exception) {
      // Any exception, not only a full disk, is reported as REFUSED_DISK_FULL.
      false
    }
    if (ok) WriteResult.COMMITTED else WriteResult.REFUSED_DISK_FULL
  }

  /** Every tally for an account — for ranking only, never displayed. */
  fun tallies(account: AccountId): List<StationTally> = lock.withLock {
    db.stationTallyQueries.selectTallies(account.value).executeAsList().map {
      StationTally(it.station_id, it.plays, it.listen_seconds, it.score, it.score_at_ms, it.last_played_ms)
    }
  }

  /**
   * Moves the device account's tallies into [target]. Where both hold a tally for a station,
   * plays and seconds are added and the scores summed after decaying both to the later stamp.
   * Returns how many tallies moved; 0 for the device account itself or when the write failed.
   */
  fun adoptTallies(target: AccountId): Int = lock.withLock {
    // The device account has nothing to move into itself.
    if (target == AccountId.DEVICE) return@withLock 0
    var moved = 0
    val ok = try {
      commitWithRetry(true) {
        val q = db.stationTallyQueries
        // Reset inside the block, so if the block runs again it does not add to a count from an
        // earlier run.
        moved = 0
        for (g in q.selectTallies(AccountId.DEVICE.value).executeAsList()) {
          val mine = q.selectTally(target.value, g.station_id).executeAsOneOrNull()
          if (mine == null) {
            q.putTally(target.value, g.station_id, g.plays, g.listen_seconds, g.score, g.score_at_ms, g.last_played_ms)
          } else {
            // Both scores are decayed to the later of the two stamps before summing, so they are
            // compared at the same moment; the merged row carries that stamp.
            val at = maxOf(mine.score_at_ms, g.score_at_ms)
            val score = com.talsatix.shared.library.decayed(mine.score, mine.score_at_ms, at) +
              com.talsatix.shared.library.decayed(g.score, g.score_at_ms, at)
            q.putTally(
              target.value, g.station_id,
              mine.plays + g.plays,
              mine.listen_seconds + g.listen_seconds,
              score, at, maxOf(mine.last_played_ms, g.last_played_ms),
            )
          }
          moved++
        }
        // The device account's tallies are deleted in the same write as the merge, so a failed
        // write leaves both accounts as they were.
        q.deleteTallyForAccount(AccountId.DEVICE.value)
        // The merge can leave the target with more than 200 tallies, so it is trimmed afterwards.
        q.trimTally(target.value, 200L)
      }
    } catch (e: Exception) {
      false
    }
    // moved may already be non-zero when the write fails, so it is returned only on success.
    if (ok) moved else 0
  }

  /** Records one visit to a place point, then drops points older than 90 days and keeps at
   * most 20. Returns how many points are kept, or -1 when the write failed. */
  fun recordVisit(point: String, nowMs: Long): Int = lock.withLock {
    val ok = try {
      commitWithRetry(false) {
        val q = db.placeVisitQueries
        val prev = q.selectPlace(point).executeAsOneOrNull()?.let {
          PlaceVisit(it.point, it.visits, it.first_seen_ms, it.last_seen_ms)
        }
        val v = com.talsatix.shared.nearby.visit(prev, point, nowMs)
        q.putPlace(v.point, v.visits, v.firstSeenMs, v.lastSeenMs)
        // Visits with a cutoff older than now minus 7776000000 ms (90 days) are pruned before the
        // trim to 20.
        q.prunePlaces(nowMs - 7776000000L)
        q.trimPlaces(20L)
      }
    } catch (e: Exception) {
      false
    }
    // The count comes from keptPoints over every stored visit, not from the number of rows.
    if (ok) com.talsatix.shared.nearby.keptPoints(places()).size else -1
  }

  /** Every kept place visit. */
  fun places(): List<PlaceVisit> = lock.withLock {
    db.placeVisitQueries.selectPlaces().executeAsList().map {
      PlaceVisit(it.point, it.visits, it.first_seen_ms, it.last_seen_ms)
    }
  }

  /** Forgets every place visit. Returns the rows dropped, or 0 when the write failed. */
  fun forgetPlaces(): Int = lock.withLock {
    var n = 0
    val ok = try {
      commitWithRetry(false) {
        // The rows are counted inside the same write as the delete, so the number matches what was
        // dropped.
        n = db.placeVisitQueries.countPlaces().executeAsOne().toInt()
        db.placeVisitQueries.deletePlaces()
      }
    } catch (e: Exception) {
      false
    }
    if (ok) n else 0
  }

  /** The guest offer that may be shown to [account]: how many device-account Library rows,
   * per list, it does not hold yet. `null` for the device account, once the offer has been
   * answered, before the account's membership merge, or when there is nothing to offer. */
  fun guestOffer(account: AccountId): GuestOffer? = lock.withLock {
    if (account == AccountId.DEVICE) return@withLock null
    // The answer is stored under the device account, keyed by the target account's id.
    if (setting(AccountId.DEVICE, "library.guestOffer.v1.${account.value}") != null) {
      return@withLock null   // already answered for this account
    }
    // Offered only once this account's membership merge has completed.
    if (setting(account, "sync.membershipMergedAtMs") == null) return@withLock null
    val q = db.libraryQueries
    fun count(list: LibraryList) = q.selectMissing(
      fromAccount = AccountId.DEVICE.value,
      list = list.name,
      toAccount = account.value,
    ).executeAsList().size
    val offer = GuestOffer(
      stations = count(LibraryList.FAVOURITE_STATION),
      podcasts = count(LibraryList.SUBSCRIPTION),
      books = count(LibraryList.FAVOURITE_BOOK),
    )
    // Nothing to offer is reported as null rather than as an all-zero offer.
    if (offer.stations + offer.podcasts + offer.books == 0) null else offer
  }

  /**
   * Answers the guest offer for [account]. With [add], copies the device account's missing
   * Library rows (and their seen records) into it; either way marks the offer answered in the
   * same write. Returns the write result and the number of rows copied (0 unless committed).
   */
  fun answerGuestOffer(account: AccountId, add: Boolean): Pair<WriteResult, Int> {
    require(account != AccountId.DEVICE) { "the guest is not offered" }
    val now = clock.wallMs()
    var copied = 0
    val result = libraryWrite {
      // Reset inside the block for the same reason as in adoptTallies: a rerun must not add to an
      // earlier count.
      copied = 0
      val q = db.libraryQueries
      if (add) for ((list, op) in OFFER_LISTS) {
        for (g in q.selectMissing(AccountId.DEVICE.value, list.name, account.value).executeAsList()) {
          q.putMember(account.value, list.name, g.kind, g.record_id, g.added_at_ms, g.slug)
          // Carry the guest's seen record along with the member.
          db.seenQueries.copyRecord(
            account = account.value,
            capturedAtMs = now,
            fromAccount = AccountId.DEVICE.value,
            kind = g.kind,
            recordId = g.record_id,
          )
          // Local Radio Browser ids get no outbox op.
          if (!isRbLocalId(g.record_id)) {
            // Only ids that are not local Radio Browser ids get a toggle.
            collapseToggle(account, op, g.record_id, true, false, now)
          }
          // A station copied as a favourite is also marked wanted.
          if (list == LibraryList.FAVOURITE_STATION) rbWanted(g.record_id, true, now)
          copied++
        }
      }
      // Marked in the same write, so a refused write leaves the offer open.
      db.settingQueries.putSetting(
        AccountId.DEVICE.value,
        "library.guestOffer.v1.${account.value}",
        now.toString(),
      )
    }
    // The copied count is reported only when the write committed, and is 0 otherwise.
    return result to (if (result == WriteResult.COMMITTED) copied else 0)
  }

  /**
   * Measures the store. Pure reads (never a write, never a mutation), so it never perturbs
   * the size being measured.
   */
  fun measure(): StoreMeasure = lock.withLock {
    StoreMeasure(
      seenRecords = db.seenQueries.countRecords().executeAsOne(),
      seenEvictable = db.seenQueries.countEvictable().executeAsOne(),
      screenRows = db.screenResponseQueries.countScreens().executeAsOne(),
      screenImageBytes = db.screenResponseQueries.sumScreenBytes().executeAsOne(),
      members = db.libraryQueries.countAllMembers().executeAsOne(),
      recentRows = db.libraryQueries.countAllRecents().executeAsOne(),
    )
  }

  /** One list's rows with their cached title and payload. */
  fun libraryRows(account: AccountId, list: LibraryList): List<LibraryRowEntry> = lock.withLock {
    db.libraryQueries.selectRows(account.value, list.name).executeAsList().map {
      LibraryRowEntry(RecordKind.valueOf(it.kind), it.record_id, it.slug, it.added_at_ms, it.title, it.payload)
    }
  }

  /** Up to [limit] members still missing their cached item, with the slug to fetch it by. */
  fun unfilled(account: AccountId, limit: Long): List<UnfilledRow> = lock.withLock {
    db.libraryQueries.selectUnfilled(account.value, limit).executeAsList().map {
      UnfilledRow(LibraryList.valueOf(it.list), RecordKind.valueOf(it.kind), it.record_id, it.slug!!)
    }
  }

  /**
   * Lists one list's members with their kind, id and add time, without cached titles or payloads.
   */
  fun listItems(account: AccountId, list: LibraryList): List<LibraryEntry> = lock.withLock {
    db.libraryQueries.selectItems(account.value, list.name).executeAsList().map {
      LibraryEntry(
        list = LibraryList.valueOf(it.list),
        kind = RecordKind.valueOf(it.kind),
        recordId = it.record_id,
        addedAtMs = it.added_at_ms,
      )
    }
  }

  /** Records the playback position of an episode or a book. A committed episode completion
   * is reported to [onEpisodeCompleted]. */
  fun recordPosition(account: AccountId, input: PositionInput, notify: Boolean = true): WriteResult {
    require(input.kind == RecordKind.EPISODE || input.kind == RecordKind.BOOK) {
      "a position is of an episode or a book"
    }
    // The stamp is taken once, so a held write commits later with the time it was first recorded,
    // not the time of the retry.
    val stamp = clock.wallMs()
    val holdKey = HoldKey(account, input.kind, input.id)
    val result = playback(
      notify = notify,
      onCommit = { positionHolds.remove(holdKey) },
      onHold = { positionHolds[holdKey] = HeldPosition(account, input, stamp) },
    ) {
      positionBody(account, input, stamp)
    }
    // Only after the write committed, never on a held or refused one.
    if (result == WriteResult.COMMITTED && input.completed && input.kind == RecordKind.EPISODE) {
      // The id takes the form "<episode wire>:<id>". The callback's exceptions are swallowed so
      // they cannot change the result already committed.
      try { onEpisodeCompleted?.invoke(account, PlayableKind.PODCAST_EPISODE.wire + ":" + input.id) } catch (e: Exception) {}
    }
    return result
  }

  /** Records one station listen. The device account records none. */
  fun recordListen(
    account: AccountId,
    stationId: String,
    startedAtMs: Long,
    listenSeconds: Long,
  ): WriteResult {
    // The device account stores no listens, but the call still reports COMMITTED.
    if (account == AccountId.DEVICE) return WriteResult.COMMITTED
    val stamp = clock.wallMs()
    // The client id is made once, so a held listen and its later write carry the same id.
    val clientId = newClientId()
    return playback(
      notify = true,
      onCommit = {},
      onHold = {
        listenHolds.add(
          HeldListen(
            account,
            stationId,
            clientId,
            startedAtMs,
            listenSeconds,
            stamp,
          ),
        )
        while (listenHolds.size > 64) listenHolds.removeAt(0)
      },
    ) {
      listenBody(account, stationId, clientId, startedAtMs, listenSeconds, stamp)
    }
  }

  companion object {
    // The lists the guest offer copies, each with the outbox op its copy writes.
    private val OFFER_LISTS =
      listOf(
        LibraryList.FAVOURITE_STATION to OutboxOp.STATION_FAVOURITE,
        LibraryList.SUBSCRIPTION to OutboxOp.SERIES_SUBSCRIPTION,
      )
  }
}
