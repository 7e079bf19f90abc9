/*
 * Reads and writes per-account, per-station play tallies in the station_tally table through a
 * SqlDriver. The read methods return Query objects that run their SELECT only when executed and
 * register listeners on the station_tally table. Each write method first runs its statement and
 * then calls notifyQueries with "station_tally", so those listeners learn the table changed and
 * can re-query. Each read comes in two forms: a generic one taking a mapper, and an overload that
 * builds Station_tally values from it.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class StationTallyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper reads columns by position 0 to 6, which must match the SELECT column order; each !!
   * throws if that column comes back NULL.
   */
  public fun <T : Any> selectTally(
    account_id: String,
    station_id: String,
    mapper: (
      account_id: String,
      station_id: String,
      plays: Long,
      listen_seconds: Long,
      score: Double,
      score_at_ms: Long,
      last_played_ms: Long,
    ) -> T,
  ): Query<T> = SelectTallyQuery(account_id, station_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * The mapper's parameters are renamed with a trailing underscore so they do not shadow the
   * method's own account_id and station_id.
   */
  public fun selectTally(account_id: String, station_id: String): Query<Station_tally> =
      selectTally(account_id, station_id) { account_id_, station_id_, plays, listen_seconds, score,
      score_at_ms, last_played_ms ->
    Station_tally(
      account_id_,
      station_id_,
      plays,
      listen_seconds,
      score,
      score_at_ms,
      last_played_ms
    )
  }

  /**
   * Rows reach the mapper newest first, in the order set by SelectTalliesQuery.
   */
  public fun <T : Any> selectTallies(account_id: String,
      mapper: (
    account_id: String,
    station_id: String,
    plays: Long,
    listen_seconds: Long,
    score: Double,
    score_at_ms: Long,
    last_played_ms: Long,
  ) -> T): Query<T> = SelectTalliesQuery(account_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectTallies(account_id: String): Query<Station_tally> =
      selectTallies(account_id) { account_id_, station_id, plays, listen_seconds, score,
      score_at_ms, last_played_ms ->
    Station_tally(
      account_id_,
      station_id,
      plays,
      listen_seconds,
      score,
      score_at_ms,
      last_played_ms
    )
  }

  /**
   * With INSERT OR REPLACE, SQLite deletes any row that conflicts on a unique constraint and
   * inserts this one whole. Columns are not merged, so the caller must pass every value.
   */
  public fun putTally(
    account_id: String,
    station_id: String,
    plays: Long,
    listen_seconds: Long,
    score: Double,
    score_at_ms: Long,
    last_played_ms: Long,
  ): QueryResult<Long> {
    val result = driver.execute(93500207,
        """INSERT OR REPLACE INTO station_tally (account_id, station_id, plays, listen_seconds, score, score_at_ms, last_played_ms) VALUES (?, ?, ?, ?, ?, ?, ?)""",
        7) {
          bindString(0, account_id)
          bindString(1, station_id)
          bindLong(2, plays)
          bindLong(3, listen_seconds)
          bindDouble(4, score)
          bindLong(5, score_at_ms)
          bindLong(6, last_played_ms)
        }
    // This runs after the statement so that listeners which re-query read the new row.
    notifyQueries(93500207) { emit ->
      emit("station_tally")
    }
    return result
  }

  /**
   * Only rows with last_played_ms strictly below the cutoff are removed. With a cutoff of 1000, a
   * row at 999 goes and a row at 1000 stays.
   */
  public fun pruneTally(account_id: String, last_played_ms: Long): QueryResult<Long> {
    val result = driver.execute(-73100556,
        """DELETE FROM station_tally WHERE account_id = ? AND last_played_ms < ?""", 2) {
          bindString(0, account_id)
          bindLong(1, last_played_ms)
        }
    notifyQueries(-73100556) { emit ->
      emit("station_tally")
    }
    return result
  }

  /**
   * Keeps the keep most recently played stations for the account and deletes the rest, breaking
   * ties on station_id ascending. Example: with keep = 2 and rows A at 300, B at 500 and C at 500,
   * B and C are kept and A is deleted. With keep = 0 the subquery is empty, so every row for the
   * account is deleted. In SQLite a negative LIMIT means no limit, so a negative keep deletes
   * nothing.
   */
  public fun trimTally(accountId: String, keep: Long): QueryResult<Long> {
    val result = driver.execute(-1439018728,
        """
        |DELETE FROM station_tally WHERE account_id = ? AND station_id NOT IN (
        |    SELECT station_id FROM station_tally WHERE account_id = ? ORDER BY last_played_ms DESC, station_id LIMIT ?
        |)
        """.trimMargin(), 3) {
          // accountId is bound twice because the outer DELETE and the subquery each have their own
          // placeholder.
          bindString(0, accountId)
          bindString(1, accountId)
          bindLong(2, keep)
        }
    notifyQueries(-1439018728) { emit ->
      emit("station_tally")
    }
    return result
  }

  /**
   * At most the rows matching both keys are removed; if none match, nothing changes and
   * notifyQueries still runs.
   */
  public fun deleteTally(account_id: String, station_id: String): QueryResult<Long> {
    val result = driver.execute(1860950447,
        """DELETE FROM station_tally WHERE account_id = ? AND station_id = ?""", 2) {
          bindString(0, account_id)
          bindString(1, station_id)
        }
    notifyQueries(1860950447) { emit ->
      emit("station_tally")
    }
    return result
  }

  /**
   * Removes every row for the account, whatever its station.
   */
  public fun deleteTallyForAccount(account_id: String): QueryResult<Long> {
    val result = driver.execute(505018419,
        """DELETE FROM station_tally WHERE account_id = ?""", 1) {
          bindString(0, account_id)
        }
    notifyQueries(505018419) { emit ->
      emit("station_tally")
    }
    return result
  }

  /**
   * Listeners are keyed on the table name, so any write to station_tally notifies this query, even
   * one for another account.
   */
  private inner class SelectTallyQuery<out T : Any>(
    public val account_id: String,
    public val station_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("station_tally", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("station_tally", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1096739586,
        """SELECT station_tally.account_id, station_tally.station_id, station_tally.plays, station_tally.listen_seconds, station_tally.score, station_tally.score_at_ms, station_tally.last_played_ms FROM station_tally WHERE account_id = ? AND station_id = ?""",
        mapper, 2) {
      bindString(0, account_id)
      bindString(1, station_id)
    }

    override fun toString(): String = "StationTally.sq:selectTally"
  }

  /**
   * Rows are ordered by last_played_ms descending and then station_id, the same order trimTally
   * uses to decide which rows to keep.
   */
  private inner class SelectTalliesQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("station_tally", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("station_tally", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1699766756,
        """SELECT station_tally.account_id, station_tally.station_id, station_tally.plays, station_tally.listen_seconds, station_tally.score, station_tally.score_at_ms, station_tally.last_played_ms FROM station_tally WHERE account_id = ? ORDER BY last_played_ms DESC, station_id""",
        mapper, 1) {
      bindString(0, account_id)
    }

    override fun toString(): String = "StationTally.sq:selectTallies"
  }
}
