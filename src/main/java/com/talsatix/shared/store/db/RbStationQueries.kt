/*
 * Typed SQLite access for saved radio stations (rb_station) and their listen records (rb_listen),
 * built on a SQLDelight SqlDriver. Each read returns a Query that maps cursor columns by position
 * and subscribes to its table. Each write runs one SQL statement through driver.execute, then
 * calls notifyQueries with the same identifier and emits the touched table name. That emit makes
 * any listening Query on that table re-run. The station rows move through promote_state values,
 * and the reads select rows by those states and by time.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support and notifyQueries from TransacterImpl. Every query and write goes
 * through the one driver passed in here.
 */
public class RbStationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Looks up one station by rb_uuid and yields zero or one row. The cursor positions 0 to 18
   * follow the SELECT column order in SelectRbStationQuery, so the two lists must change together.
   * Each column read with !! throws if the stored value is NULL, even though the mapper type is
   * non-null.
   */
  public fun <T : Any> selectRbStation(rb_uuid: String, mapper: (
    rb_uuid: String,
    name: String,
    stream_url: String,
    homepage: String?,
    logo: String?,
    country_code: String?,
    country: String?,
    tags: String?,
    codec: String?,
    bitrate: Long?,
    saved_at_ms: Long,
    refreshed_at_ms: Long,
    last_click_day: Long?,
    promote_state: String,
    promote_reason: String?,
    server_id: String?,
    server_slug: String?,
    promote_tries: Long,
    promote_next_at_ms: Long?,
  ) -> T): Query<T> = SelectRbStationQuery(rb_uuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)
    )
  }

  /**
   * The same lookup, with each row built straight into Rb_station through its constructor
   * reference.
   */
  public fun selectRbStation(rb_uuid: String): Query<Rb_station> = selectRbStation(rb_uuid, ::Rb_station)

  /**
   * Yields at most 5 stations in WANTED, PENDING or PENDING_REVIEW whose promote_next_at_ms is at
   * or before nowMs, earliest first. Binding a null nowMs makes the comparison NULL, so no row
   * matches. Rows with a NULL promote_next_at_ms never match either. Example: with nowMs = 1000,
   * rows due at 900 and 1000 are returned and a row due at 1001 is not.
   */
  public fun <T : Any> selectRbDue(nowMs: Long?, mapper: (
    rb_uuid: String,
    name: String,
    stream_url: String,
    homepage: String?,
    logo: String?,
    country_code: String?,
    country: String?,
    tags: String?,
    codec: String?,
    bitrate: Long?,
    saved_at_ms: Long,
    refreshed_at_ms: Long,
    last_click_day: Long?,
    promote_state: String,
    promote_reason: String?,
    server_id: String?,
    server_slug: String?,
    promote_tries: Long,
    promote_next_at_ms: Long?,
  ) -> T): Query<T> = SelectRbDueQuery(nowMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)
    )
  }

  public fun selectRbDue(nowMs: Long?): Query<Rb_station> = selectRbDue(nowMs, ::Rb_station)

  /**
   * Lists one account's listen rows for one station, oldest started_at_ms first. All six columns
   * are read with !!.
   */
  public fun <T : Any> selectRbListens(
    account_id: String,
    rb_uuid: String,
    mapper: (
      account_id: String,
      client_id: String,
      rb_uuid: String,
      started_at_ms: Long,
      listen_seconds: Long,
      changed_at_ms: Long,
    ) -> T,
  ): Query<T> = SelectRbListensQuery(account_id, rb_uuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectRbListens(account_id: String, rb_uuid: String): Query<Rb_listen> =
      selectRbListens(account_id, rb_uuid, ::Rb_listen)

  /**
   * Returns up to the 200 most recently saved stations whose state is NONE, WANTED, PENDING or
   * PENDING_REVIEW. The statement has no parameters, so the Query is built inline rather than
   * through a dedicated inner class. It still subscribes to rb_station.
   */
  public fun <T : Any> selectRbUnresolved(mapper: (
    rb_uuid: String,
    name: String,
    stream_url: String,
    homepage: String?,
    logo: String?,
    country_code: String?,
    country: String?,
    tags: String?,
    codec: String?,
    bitrate: Long?,
    saved_at_ms: Long,
    refreshed_at_ms: Long,
    last_click_day: Long?,
    promote_state: String,
    promote_reason: String?,
    server_id: String?,
    server_slug: String?,
    promote_tries: Long,
    promote_next_at_ms: Long?,
  ) -> T): Query<T> = Query(1_456_634_947, arrayOf("rb_station"), driver, "RbStation.sq",
      "selectRbUnresolved", """SELECT rb_station.rb_uuid, rb_station.name, rb_station.stream_url, rb_station.homepage, rb_station.logo, rb_station.country_code, rb_station.country, rb_station.tags, rb_station.codec, rb_station.bitrate, rb_station.saved_at_ms, rb_station.refreshed_at_ms, rb_station.last_click_day, rb_station.promote_state, rb_station.promote_reason, rb_station.server_id, rb_station.server_slug, rb_station.promote_tries, rb_station.promote_next_at_ms FROM rb_station WHERE promote_state IN ('NONE', 'WANTED', 'PENDING', 'PENDING_REVIEW') ORDER BY saved_at_ms DESC LIMIT 200""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)
    )
  }

  public fun selectRbUnresolved(): Query<Rb_station> = selectRbUnresolved(::Rb_station)

  /**
   * Returns only stations in PROMOTED state with a server_id. Because the WHERE clause excludes a
   * NULL server_id, the mapper takes server_id as a non-null String and column 15 is read with !!,
   * unlike the other station reads.
   */
  public fun <T : Any> selectRbPromoted(mapper: (
    rb_uuid: String,
    name: String,
    stream_url: String,
    homepage: String?,
    logo: String?,
    country_code: String?,
    country: String?,
    tags: String?,
    codec: String?,
    bitrate: Long?,
    saved_at_ms: Long,
    refreshed_at_ms: Long,
    last_click_day: Long?,
    promote_state: String,
    promote_reason: String?,
    server_id: String,
    server_slug: String?,
    promote_tries: Long,
    promote_next_at_ms: Long?,
  ) -> T): Query<T> = Query(582_322_134, arrayOf("rb_station"), driver, "RbStation.sq",
      "selectRbPromoted", """SELECT rb_station.rb_uuid, rb_station.name, rb_station.stream_url, rb_station.homepage, rb_station.logo, rb_station.country_code, rb_station.country, rb_station.tags, rb_station.codec, rb_station.bitrate, rb_station.saved_at_ms, rb_station.refreshed_at_ms, rb_station.last_click_day, rb_station.promote_state, rb_station.promote_reason, rb_station.server_id, rb_station.server_slug, rb_station.promote_tries, rb_station.promote_next_at_ms FROM rb_station WHERE promote_state = 'PROMOTED' AND server_id IS NOT NULL""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)
    )
  }

  /**
   * Builds each promoted row into SelectRbPromoted rather than Rb_station, because of the non-null
   * server_id.
   */
  public fun selectRbPromoted(): Query<SelectRbPromoted> = selectRbPromoted(::SelectRbPromoted)

  /**
   * Writes a full station row. On a uniqueness conflict, INSERT OR REPLACE drops the old row and
   * inserts this one. Any column passed as null therefore becomes NULL, so a caller changing one
   * field must supply every other current value.
   */
  public fun putRbStation(
    rb_uuid: String,
    name: String,
    stream_url: String,
    homepage: String?,
    logo: String?,
    country_code: String?,
    country: String?,
    tags: String?,
    codec: String?,
    bitrate: Long?,
    saved_at_ms: Long,
    refreshed_at_ms: Long,
    last_click_day: Long?,
    promote_state: String,
    promote_reason: String?,
    server_id: String?,
    server_slug: String?,
    promote_tries: Long,
    promote_next_at_ms: Long?,
  ): QueryResult<Long> {
    // The 19 placeholders bind in the column-list order, index 0 to 18. The count argument must
    // equal the number of placeholders.
    val result = driver.execute(705_367_131, """
        |INSERT OR REPLACE INTO rb_station (rb_uuid, name, stream_url, homepage, logo, country_code, country, tags, codec, bitrate, saved_at_ms, refreshed_at_ms, last_click_day, promote_state, promote_reason, server_id, server_slug, promote_tries, promote_next_at_ms)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 19) {
          bindString(0, rb_uuid)
          bindString(1, name)
          bindString(2, stream_url)
          bindString(3, homepage)
          bindString(4, logo)
          bindString(5, country_code)
          bindString(6, country)
          bindString(7, tags)
          bindString(8, codec)
          bindLong(9, bitrate)
          bindLong(10, saved_at_ms)
          bindLong(11, refreshed_at_ms)
          bindLong(12, last_click_day)
          bindString(13, promote_state)
          bindString(14, promote_reason)
          bindString(15, server_id)
          bindString(16, server_slug)
          bindLong(17, promote_tries)
          bindLong(18, promote_next_at_ms)
        }
    // Emitting "rb_station" after the write makes every subscribed station Query re-run. Without
    // it, observers would keep stale results.
    notifyQueries(705_367_131) { emit ->
      emit("rb_station")
    }
    return result
  }

  /**
   * Replaces a station's stream URL and stamps refreshed_at_ms. If no row has this rb_uuid,
   * nothing is inserted and the returned row count is 0.
   */
  public fun setRbStream(
    stream_url: String,
    refreshed_at_ms: Long,
    rb_uuid: String,
  ): QueryResult<Long> {
    // The bind order follows the placeholders: the new values first, then the rb_uuid key last.
    val result = driver.execute(-2_084_845_108, """UPDATE rb_station SET stream_url = ?, refreshed_at_ms = ? WHERE rb_uuid = ?""",
        3) {
          bindString(0, stream_url)
          bindLong(1, refreshed_at_ms)
          bindString(2, rb_uuid)
        }
    notifyQueries(-2_084_845_108) { emit ->
      emit("rb_station")
    }
    return result
  }

  /**
   * Sets or, when passed null, clears last_click_day for one station. It does not touch the other
   * columns.
   */
  public fun setRbClickDay(last_click_day: Long?, rb_uuid: String): QueryResult<Long> {
    val result = driver.execute(1_329_074_240, """UPDATE rb_station SET last_click_day = ? WHERE rb_uuid = ?""",
        2) {
          bindLong(0, last_click_day)
          bindString(1, rb_uuid)
        }
    notifyQueries(1_329_074_240) { emit ->
      emit("rb_station")
    }
    return result
  }

  /**
   * Overwrites all six promotion columns at once. Any value passed as null, such as server_id,
   * clears that column. Callers that want to keep a field must pass its current value.
   */
  public fun setRbPromote(
    promote_state: String,
    promote_reason: String?,
    server_id: String?,
    server_slug: String?,
    promote_tries: Long,
    promote_next_at_ms: Long?,
    rb_uuid: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_366_990_580, """UPDATE rb_station SET promote_state = ?, promote_reason = ?, server_id = ?, server_slug = ?, promote_tries = ?, promote_next_at_ms = ? WHERE rb_uuid = ?""",
        7) {
          bindString(0, promote_state)
          bindString(1, promote_reason)
          bindString(2, server_id)
          bindString(3, server_slug)
          bindLong(4, promote_tries)
          bindLong(5, promote_next_at_ms)
          bindString(6, rb_uuid)
        }
    notifyQueries(1_366_990_580) { emit ->
      emit("rb_station")
    }
    return result
  }

  /**
   * Adds a listen row. INSERT OR IGNORE keeps an existing row on a uniqueness conflict, so the new
   * values are dropped and the row count is 0.
   */
  public fun putRbListen(
    account_id: String,
    client_id: String,
    rb_uuid: String,
    started_at_ms: Long,
    listen_seconds: Long,
    changed_at_ms: Long,
  ): QueryResult<Long> {
    // Listeners are notified even when the insert was ignored.
    val result = driver.execute(-48_725_568, """INSERT OR IGNORE INTO rb_listen (account_id, client_id, rb_uuid, started_at_ms, listen_seconds, changed_at_ms) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          bindString(0, account_id)
          bindString(1, client_id)
          bindString(2, rb_uuid)
          bindLong(3, started_at_ms)
          bindLong(4, listen_seconds)
          bindLong(5, changed_at_ms)
        }
    notifyQueries(-48_725_568) { emit ->
      emit("rb_listen")
    }
    return result
  }

  /**
   * Raises listen_seconds for the rows matching the account_id and client_id pair, and never
   * lowers it.
   */
  public fun growRbListen(
    seconds: Long,
    changedAt: Long,
    accountId: String,
    clientId: String,
  ): QueryResult<Long> {
    // The seconds value is bound twice, as the new value and in the "listen_seconds < ?" guard.
    // Example: with 30 stored, seconds = 45 sets 45 and changed_at_ms, while seconds = 20 or 30
    // matches no row and leaves changed_at_ms unchanged.
    val result = driver.execute(640_432_912, """UPDATE rb_listen SET listen_seconds = ?, changed_at_ms = ? WHERE account_id = ? AND client_id = ? AND listen_seconds < ?""",
        5) {
          bindLong(0, seconds)
          bindLong(1, changedAt)
          bindString(2, accountId)
          bindString(3, clientId)
          bindLong(4, seconds)
        }
    notifyQueries(640_432_912) { emit ->
      emit("rb_listen")
    }
    return result
  }

  /**
   * Removes the listen rows keyed by the account_id and client_id pair. The returned count is 0 if
   * none exist.
   */
  public fun deleteRbListen(account_id: String, client_id: String): QueryResult<Long> {
    val result = driver.execute(-486_030_552, """DELETE FROM rb_listen WHERE account_id = ? AND client_id = ?""",
        2) {
          bindString(0, account_id)
          bindString(1, client_id)
        }
    notifyQueries(-486_030_552) { emit ->
      emit("rb_listen")
    }
    return result
  }

  /**
   * Deletes listens that started strictly before the cutoff, so a row starting exactly at the
   * cutoff is kept.
   */
  public fun pruneRbListens(started_at_ms: Long): QueryResult<Long> {
    val result = driver.execute(-363_909_384, """DELETE FROM rb_listen WHERE started_at_ms < ?""",
        1) {
          bindLong(0, started_at_ms)
        }
    notifyQueries(-363_909_384) { emit ->
      emit("rb_listen")
    }
    return result
  }

  /**
   * Deletes stations saved strictly before the cutoff, unless the library holds a STATION item
   * whose record_id is "rb:" followed by the station's rb_uuid. Example: a station with rb_uuid
   * "x1" survives while a library_item has record_id "rb:x1" and kind STATION.
   */
  public fun pruneRbStations(saved_at_ms: Long): QueryResult<Long> {
    val result = driver.execute(1_575_882_707, """DELETE FROM rb_station WHERE saved_at_ms < ? AND ('rb:' || rb_uuid) NOT IN (SELECT record_id FROM library_item WHERE kind = 'STATION')""",
        1) {
          bindLong(0, saved_at_ms)
        }
    // Only rb_station is emitted, because library_item is only read here.
    notifyQueries(1_575_882_707) { emit ->
      emit("rb_station")
    }
    return result
  }

  /**
   * Keeps rb_uuid fixed for the life of the Query, so each re-execution after a notification
   * repeats the same lookup. It is an inner class so it can reach the outer driver.
   */
  private inner class SelectRbStationQuery<out T : Any>(
    public val rb_uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener under the "rb_station" table name. That is the same name the station
     * writes emit, which links writes to re-runs.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("rb_station", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("rb_station", listener = listener)
    }

    /**
     * Runs the SELECT each time results are requested and binds rb_uuid as the only parameter. The
     * mapper passed here adapts the cursor to the caller's result type.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_292_045_374, """SELECT rb_station.rb_uuid, rb_station.name, rb_station.stream_url, rb_station.homepage, rb_station.logo, rb_station.country_code, rb_station.country, rb_station.tags, rb_station.codec, rb_station.bitrate, rb_station.saved_at_ms, rb_station.refreshed_at_ms, rb_station.last_click_day, rb_station.promote_state, rb_station.promote_reason, rb_station.server_id, rb_station.server_slug, rb_station.promote_tries, rb_station.promote_next_at_ms FROM rb_station WHERE rb_uuid = ?""", mapper, 1) {
      bindString(0, rb_uuid)
    }

    /**
     * This label is what logs and debuggers show for the Query.
     */
    override fun toString(): String = "RbStation.sq:selectRbStation"
  }

  /**
   * Holds the nowMs cutoff fixed at creation. A re-run after a station write therefore still
   * compares against the old time, not the current clock.
   */
  private inner class SelectRbDueQuery<out T : Any>(
    public val nowMs: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("rb_station", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("rb_station", listener = listener)
    }

    /**
     * The ordering by promote_next_at_ms and then rb_uuid gives a stable order when due times tie,
     * before LIMIT 5 cuts the list.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(43_904_898, """SELECT rb_station.rb_uuid, rb_station.name, rb_station.stream_url, rb_station.homepage, rb_station.logo, rb_station.country_code, rb_station.country, rb_station.tags, rb_station.codec, rb_station.bitrate, rb_station.saved_at_ms, rb_station.refreshed_at_ms, rb_station.last_click_day, rb_station.promote_state, rb_station.promote_reason, rb_station.server_id, rb_station.server_slug, rb_station.promote_tries, rb_station.promote_next_at_ms FROM rb_station WHERE promote_state IN ('WANTED', 'PENDING', 'PENDING_REVIEW') AND promote_next_at_ms <= ? ORDER BY promote_next_at_ms, rb_uuid LIMIT 5""", mapper, 1) {
      bindLong(0, nowMs)
    }

    override fun toString(): String = "RbStation.sq:selectRbDue"
  }

  /**
   * Keeps account_id and rb_uuid fixed and listens on rb_listen rather than rb_station. Station
   * writes therefore do not re-run it.
   */
  private inner class SelectRbListensQuery<out T : Any>(
    public val account_id: String,
    public val rb_uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("rb_listen", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("rb_listen", listener = listener)
    }

    /**
     * Binds account_id to index 0 and rb_uuid to index 1, matching the placeholder order in the
     * WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(787_062_298, """SELECT rb_listen.account_id, rb_listen.client_id, rb_listen.rb_uuid, rb_listen.started_at_ms, rb_listen.listen_seconds, rb_listen.changed_at_ms FROM rb_listen WHERE account_id = ? AND rb_uuid = ? ORDER BY started_at_ms""", mapper, 2) {
      bindString(0, account_id)
      bindString(1, rb_uuid)
    }

    override fun toString(): String = "RbStation.sq:selectRbListens"
  }
}
