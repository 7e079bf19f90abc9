/*
 * Gives typed SQL access to the screen_response cache of screen bodies, looked up by account,
 * screen and locale. Readers get [Query] objects that re-run when a write here notifies the table.
 * Each writer runs one statement and then sends that notice. The byte total and the oldest-first
 * listing give a caller what it needs to trim the cache, and [touchScreen] moves a screen's
 * last-used stamp forward.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ScreenResponseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns map by their position in the select list; etag is the only column that may be null,
   * and the others are read with a non-null assertion.
   */
  public fun <T : Any> selectScreen(
    account_id: String,
    screen: String,
    locale: String,
    mapper: (
      account_id: String,
      screen: String,
      locale: String,
      etag: String?,
      body: String,
      byte_size: Long,
      stored_at_ms: Long,
      last_used_ms: Long,
    ) -> T,
  ): Query<T> = SelectScreenQuery(account_id, screen, locale) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The same lookup, mapped straight into [Screen_response].
   */
  public fun selectScreen(
    account_id: String,
    screen: String,
    locale: String,
  ): Query<Screen_response> = selectScreen(account_id, screen, locale, ::Screen_response)

  /**
   * Re-runs whenever screen_response is notified, since that is the only table it watches.
   */
  public fun countScreens(): Query<Long> = Query(-112400427, arrayOf("screen_response"), driver,
      "ScreenResponse.sq", "countScreens", "SELECT COUNT(*) FROM screen_response") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Total body bytes of every cached screen; 0 when there is none.
   */
  public fun sumScreenBytes(): Query<Long> = Query(-1237864931, arrayOf("screen_response"), driver,
      "ScreenResponse.sq", "sumScreenBytes",
      "SELECT COALESCE(SUM(byte_size), 0) FROM screen_response") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Up to [value] screens, those of [account_id] first, then least recently used first.
   */
  public fun <T : Any> oldestScreens(
    account_id: String,
    value: Long,
    mapper: (
      account_id: String,
      screen: String,
      locale: String,
      byte_size: Long,
    ) -> T,
  ): Query<T> = OldestScreensQuery(account_id, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun oldestScreens(account_id: String, value: Long): Query<OldestScreens> =
      oldestScreens(account_id, value, ::OldestScreens)

  /**
   * Upsert: a screen stored again is replaced whole.
   */
  public fun putScreen(
    account_id: String,
    screen: String,
    locale: String,
    etag: String?,
    body: String,
    byte_size: Long,
    stored_at_ms: Long,
    last_used_ms: Long,
  ): QueryResult<Long> {
    // The placeholder order here must match the binding order below; an existing row that
    // conflicts is replaced by this one.
    val result = driver.execute(-1067057659, """
        |INSERT OR REPLACE INTO screen_response (account_id, screen, locale, etag, body, byte_size, stored_at_ms, last_used_ms)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, screen)
          bindString(parameterIndex++, locale)
          bindString(parameterIndex++, etag)
          bindString(parameterIndex++, body)
          bindLong(parameterIndex++, byte_size)
          bindLong(parameterIndex++, stored_at_ms)
          bindLong(parameterIndex++, last_used_ms)
        }
    // Notifying the table makes every live query in this class that watches screen_response
    // re-run.
    notifyQueries(-1067057659) { emit ->
      emit("screen_response")
    }
    return result
  }

  /**
   * The new stamp is bound first because it fills the first placeholder; when no row matches,
   * nothing changes.
   */
  public fun touchScreen(
    last_used_ms: Long,
    account_id: String,
    screen: String,
    locale: String,
  ): QueryResult<Long> {
    val result = driver.execute(1189411050,
        """UPDATE screen_response SET last_used_ms = ? WHERE account_id = ? AND screen = ? AND locale = ?""",
        4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, last_used_ms)
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, screen)
          bindString(parameterIndex++, locale)
        }
    notifyQueries(1189411050) { emit ->
      emit("screen_response")
    }
    return result
  }

  /**
   * Removes the row for that locale only; other locales of the same screen stay.
   */
  public fun deleteScreen(
    account_id: String,
    screen: String,
    locale: String,
  ): QueryResult<Long> {
    val result = driver.execute(-371158558,
        """DELETE FROM screen_response WHERE account_id = ? AND screen = ? AND locale = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, screen)
          bindString(parameterIndex++, locale)
        }
    notifyQueries(-371158558) { emit ->
      emit("screen_response")
    }
    return result
  }

  /**
   * Clears every screen of one account across all locales, with a single notice to listeners.
   */
  public fun deleteScreensForAccount(account_id: String): QueryResult<Long> {
    val result = driver.execute(707976247, """DELETE FROM screen_response WHERE account_id = ?""",
        1) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
        }
    notifyQueries(707976247) { emit ->
      emit("screen_response")
    }
    return result
  }

  /**
   * Listens on the whole table, so it re-runs after a write to any screen, not only the one it
   * selects.
   */
  private inner class SelectScreenQuery<out T : Any>(
    public val account_id: String,
    public val screen: String,
    public val locale: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("screen_response", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("screen_response", listener = listener)
    }

    /**
     * Binds the three lookup values in the order of the WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(649542361, """SELECT screen_response.account_id, screen_response.screen, screen_response.locale, screen_response.etag, screen_response.body, screen_response.byte_size, screen_response.stored_at_ms, screen_response.last_used_ms FROM screen_response WHERE account_id = ? AND screen = ? AND locale = ?""",
        mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, screen)
      bindString(parameterIndex++, locale)
    }

    override fun toString(): String = "ScreenResponse.sq:selectScreen"
  }

  /**
   * Its account and limit are fixed when it is created, so a different account or limit needs a
   * new query object.
   */
  private inner class OldestScreensQuery<out T : Any>(
    public val account_id: String,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("screen_response", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("screen_response", listener = listener)
    }

    /**
     * The test account_id = ? gives 1 for that account and 0 otherwise, so sorting it descending
     * lists that account's screens first, each group from oldest last use. For example, with
     * account a used at 5 and 9 and account b used at 1, asking for a with limit 2 gives a@5, then
     * a@9. In SQLite a negative limit returns every row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1093702853, """SELECT account_id, screen, locale, byte_size FROM screen_response ORDER BY account_id = ? DESC, last_used_ms LIMIT ?""",
        mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindLong(parameterIndex++, value)
    }

    override fun toString(): String = "ScreenResponse.sq:oldestScreens"
  }
}
