/*
 * Reads and writes rows of the `download` table through a SQLDelight driver. Each row carries an
 * account, an item, a state, a failure, byte progress, two timestamps and an origin of AUTO or
 * MANUAL. Read methods come in pairs: a generic one hands raw column values to a caller's mapper,
 * and a plain one passes that mapper a lambda that builds a row data class. Every write calls
 * `driver.execute` and then `notifyQueries` for "download". Any returned `Query` with a listener
 * on that table is told to re-run.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends `TransacterImpl`, which supplies the transaction support and the `notifyQueries` call
 * each write below relies on.
 */
public class DownloadQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 12 must follow the column order of the SELECT in `SelectDownloadsQuery`.
   * Only `chapter_number` (4) and `bytes_total` (9) are passed as nullable; a NULL in any other
   * column throws at its `!!`.
   */
  public fun <T : Any> selectDownloads(account_id: String, mapper: (
    account_id: String,
    item_id: String,
    kind: String,
    parent_id: String,
    chapter_number: Long?,
    descriptor: String,
    state: String,
    failure: String,
    bytes_done: Long,
    bytes_total: Long?,
    added_at_ms: Long,
    changed_at_ms: Long,
    origin: String,
  ) -> T): Query<T> = SelectDownloadsQuery(account_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * The lambda parameter is named `account_id_` so it does not shadow this function's `account_id`
   * argument.
   */
  public fun selectDownloads(account_id: String): Query<Download> = selectDownloads(account_id) {
      account_id_, item_id, kind, parent_id, chapter_number, descriptor, state, failure, bytes_done, bytes_total, added_at_ms, changed_at_ms, origin ->
    Download(
      account_id_,
      item_id,
      kind,
      parent_id,
      chapter_number,
      descriptor,
      state,
      failure,
      bytes_done,
      bytes_total,
      added_at_ms,
      changed_at_ms,
      origin
    )
  }

  /**
   * Same column mapping as `selectDownloads`, but the SQL filters on both account and item and has
   * no ORDER BY.
   */
  public fun <T : Any> selectDownload(
    account_id: String,
    item_id: String,
    mapper: (
      account_id: String,
      item_id: String,
      kind: String,
      parent_id: String,
      chapter_number: Long?,
      descriptor: String,
      state: String,
      failure: String,
      bytes_done: Long,
      bytes_total: Long?,
      added_at_ms: Long,
      changed_at_ms: Long,
      origin: String,
    ) -> T,
  ): Query<T> = SelectDownloadQuery(account_id, item_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!
    )
  }

  public fun selectDownload(account_id: String, item_id: String): Query<Download> =
      selectDownload(account_id, item_id) { account_id_, item_id_, kind, parent_id, chapter_number, descriptor, state, failure, bytes_done, bytes_total, added_at_ms, changed_at_ms, origin ->
    Download(
      account_id_,
      item_id_,
      kind,
      parent_id,
      chapter_number,
      descriptor,
      state,
      failure,
      bytes_done,
      bytes_total,
      added_at_ms,
      changed_at_ms,
      origin
    )
  }

  /**
   * DISTINCT applies to the (item_id, descriptor) pair across all accounts. An item stored under
   * two different descriptors yields two results; the same pair under two accounts yields one.
   */
  public fun <T : Any> ownedItems(mapper: (item_id: String, descriptor: String) -> T): Query<T> =
      Query(-798014179, arrayOf("download"), driver, "Download.sq", "ownedItems", """
  |SELECT DISTINCT item_id, descriptor FROM download
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun ownedItems(): Query<OwnedItems> = ownedItems { item_id, descriptor ->
    OwnedItems(
      item_id,
      descriptor
    )
  }

  /**
   * Counts the rows that are not yet DONE.
   */
  public fun countUnfinished(): Query<Long> = Query(1816951992, arrayOf("download"), driver,
      "Download.sq", "countUnfinished", """
  |SELECT COUNT(*) FROM download WHERE state <> 'DONE'
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Cursor indexes here follow this query's own six-column SELECT, not the full row layout. There
   * is no account filter. The NOT IN subquery matches item_id across every account, so an AUTO row
   * in account A is dropped if account B holds a MANUAL row for the same item.
   */
  public fun <T : Any> selectAutoItems(mapper: (
    item_id: String,
    parent_id: String,
    state: String,
    bytes_done: Long,
    bytes_total: Long?,
    changed_at_ms: Long,
  ) -> T): Query<T> = Query(-1925904909, arrayOf("download"), driver, "Download.sq",
      "selectAutoItems", """
  |SELECT item_id, parent_id, state, bytes_done, bytes_total, changed_at_ms FROM download
  |WHERE origin = 'AUTO' AND item_id NOT IN (SELECT item_id FROM download WHERE origin = 'MANUAL')
  |ORDER BY changed_at_ms, item_id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!
    )
  }

  /**
   * AUTO rows, minus items that also have a MANUAL row, ordered by
   * `changed_at_ms` and then `item_id`.
   */
  public fun selectAutoItems(): Query<SelectAutoItems> = selectAutoItems { item_id, parent_id,
      state, bytes_done, bytes_total, changed_at_ms ->
    SelectAutoItems(
      item_id,
      parent_id,
      state,
      bytes_done,
      bytes_total,
      changed_at_ms
    )
  }

  /**
   * AUTO rows that are not yet DONE.
   * NULL `account` = every account on the device.
   */
  public fun selectAutoUnfinished(account: String?): Query<SelectAutoUnfinished> =
      selectAutoUnfinished(account) { account_id, item_id, parent_id ->
    SelectAutoUnfinished(
      account_id,
      item_id,
      parent_id
    )
  }

  /**
   * The three mapped columns are non-null strings; a NULL would throw at `!!`.
   */
  public fun <T : Any> selectAutoUnfinished(account: String?, mapper: (
    account_id: String,
    item_id: String,
    parent_id: String,
  ) -> T): Query<T> = SelectAutoUnfinishedQuery(account) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * New rows always start as QUEUED with failure NONE, `bytes_done` 0 and `bytes_total` NULL.
   * Progress is set later by `markDownload`. INSERT OR IGNORE skips a row that breaks a table
   * constraint instead of throwing, leaving the existing row unchanged.
   */
  public fun insertDownload(
    account_id: String,
    item_id: String,
    kind: String,
    parent_id: String,
    chapter_number: Long?,
    descriptor: String,
    added_at_ms: Long,
    changed_at_ms: Long,
    origin: String,
  ): QueryResult<Long> {
    // The 9 is the number of `?` placeholders; the bind indexes 0 to 8 must follow their order in
    // the VALUES list.
    val result = driver.execute(852309603, """
        |INSERT OR IGNORE INTO download (account_id, item_id, kind, parent_id, chapter_number, descriptor, state, failure, bytes_done, bytes_total, added_at_ms, changed_at_ms, origin)
        |VALUES (?, ?, ?, ?, ?, ?, 'QUEUED', 'NONE', 0, NULL, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, account_id)
          bindString(1, item_id)
          bindString(2, kind)
          bindString(3, parent_id)
          bindLong(4, chapter_number)
          bindString(5, descriptor)
          bindLong(6, added_at_ms)
          bindLong(7, changed_at_ms)
          bindString(8, origin)
        }
    // Listeners are notified even when the insert was ignored and no row changed.
    notifyQueries(852309603) { emit ->
      emit("download")
    }
    return result
  }

  /**
   * Re-arms a FAILED row for retry: back to QUEUED, failure cleared.
   */
  public fun requeueDownload(
    changed_at_ms: Long,
    account_id: String,
    item_id: String,
  ): QueryResult<Long> {
    // The `state = 'FAILED'` guard makes this a no-op for rows in any other state, so a running or
    // finished download is never reset.
    val result = driver.execute(1942581668, """
        |UPDATE download SET state = 'QUEUED', failure = 'NONE', changed_at_ms = ? WHERE account_id = ? AND item_id = ? AND state = 'FAILED'
        """.trimMargin(), 3) {
          bindLong(0, changed_at_ms)
          bindString(1, account_id)
          bindString(2, item_id)
        }
    notifyQueries(1942581668) { emit ->
      emit("download")
    }
    return result
  }

  /**
   * The WHERE clause matches on `item_id` alone. It overwrites the state, failure, byte counts and
   * time of that item's rows in every account, unlike `requeueDownload` and `deleteDownload`,
   * which also match `account_id`. Every field is written, so a null `bytes_total` stores NULL
   * rather than keeping the old value.
   */
  public fun markDownload(
    state: String,
    failure: String,
    bytes_done: Long,
    bytes_total: Long?,
    changed_at_ms: Long,
    item_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-989053193, """UPDATE download SET state = ?, failure = ?, bytes_done = ?, bytes_total = ?, changed_at_ms = ? WHERE item_id = ?""",
        6) {
          bindString(0, state)
          bindString(1, failure)
          bindLong(2, bytes_done)
          bindLong(3, bytes_total)
          bindLong(4, changed_at_ms)
          bindString(5, item_id)
        }
    notifyQueries(-989053193) { emit ->
      emit("download")
    }
    return result
  }

  /**
   * Like `markDownload`, this matches `item_id` alone, so the descriptor changes in every
   * account's row for that item.
   */
  public fun updateDescriptor(descriptor: String, item_id: String): QueryResult<Long> {
    val result = driver.execute(-1263380326, """UPDATE download SET descriptor = ? WHERE item_id = ?""",
        2) {
          bindString(0, descriptor)
          bindString(1, item_id)
        }
    notifyQueries(-1263380326) { emit ->
      emit("download")
    }
    return result
  }

  /**
   * Removes only the given account's row. Rows for the same item under other accounts stay, and so
   * does that item's entry in `ownedItems`.
   */
  public fun deleteDownload(account_id: String, item_id: String): QueryResult<Long> {
    val result = driver.execute(1771169621, """DELETE FROM download WHERE account_id = ? AND item_id = ?""",
        2) {
          bindString(0, account_id)
          bindString(1, item_id)
        }
    notifyQueries(1771169621) { emit ->
      emit("download")
    }
    return result
  }

  /** Drops every row of the given account. */
  public fun deleteDownloadsForAccount(account_id: String): QueryResult<Long> {
    val result = driver.execute(-741139582, """DELETE FROM download WHERE account_id = ?""", 1) {
          bindString(0, account_id)
        }
    notifyQueries(-741139582) { emit ->
      emit("download")
    }
    return result
  }

  /**
   * Promotes the item to MANUAL, unless it already is.
   */
  public fun promoteManual(
    changed_at_ms: Long,
    account_id: String,
    item_id: String,
  ): QueryResult<Long> {
    // The `origin <> 'MANUAL'` guard also keeps `changed_at_ms` from being bumped on rows that are
    // already MANUAL.
    val result = driver.execute(1384037220, """
        |UPDATE download SET origin = 'MANUAL', changed_at_ms = ? WHERE account_id = ? AND item_id = ? AND origin <> 'MANUAL'
        """.trimMargin(), 3) {
          bindLong(0, changed_at_ms)
          bindString(1, account_id)
          bindString(2, item_id)
        }
    notifyQueries(1384037220) { emit ->
      emit("download")
    }
    return result
  }

  /**
   * Holds the bound `account_id` so the query can be re-executed after a notification. Because it
   * listens on "download", every write in this class triggers a re-run.
   */
  private inner class SelectDownloadsQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("download", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("download", listener = listener)
    }

    /**
     * Newest `added_at_ms` first; equal times fall back to ascending `item_id`, so the order is
     * stable.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2040790925, """
    |SELECT download.account_id, download.item_id, download.kind, download.parent_id, download.chapter_number, download.descriptor, download.state, download.failure, download.bytes_done, download.bytes_total, download.added_at_ms, download.changed_at_ms, download.origin FROM download WHERE account_id = ? ORDER BY added_at_ms DESC, item_id
    """.trimMargin(), mapper, 1) {
      bindString(0, account_id)
    }

    override fun toString(): String = "Download.sq:selectDownloads"
  }

  /**
   * Holds both key values for re-execution and listens on the same "download" table as the other
   * queries.
   */
  private inner class SelectDownloadQuery<out T : Any>(
    public val account_id: String,
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("download", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("download", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(481473958, """
    |SELECT download.account_id, download.item_id, download.kind, download.parent_id, download.chapter_number, download.descriptor, download.state, download.failure, download.bytes_done, download.bytes_total, download.added_at_ms, download.changed_at_ms, download.origin FROM download WHERE account_id = ? AND item_id = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, account_id)
      bindString(1, item_id)
    }

    override fun toString(): String = "Download.sq:selectDownload"
  }

  /**
   * The `account` value may be null, which selects rows from every account, as the public wrapper
   * documents.
   */
  private inner class SelectAutoUnfinishedQuery<out T : Any>(
    public val account: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("download", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("download", listener = listener)
    }

    /**
     * The SQL text changes with `account`, so the identifier is null and the driver does not cache
     * it under one id. With `account` null the filter reads `NULL IS NULL OR account_id IS NULL`;
     * the first test is true, so all accounts match. With `account` "a1" it reads `'a1' IS NULL OR
     * account_id = 'a1'`, which keeps only account a1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT account_id, item_id, parent_id FROM download
    |WHERE origin = 'AUTO' AND state <> 'DONE' AND (? IS NULL OR account_id ${ if (account == null) "IS" else "=" } ?)
    |ORDER BY account_id, item_id
    """.trimMargin(), mapper, 2) {
      // Both placeholders take the same value: the first feeds the IS NULL test, the second the
      // account comparison.
      bindString(0, account)
      bindString(1, account)
    }

    override fun toString(): String = "Download.sq:selectAutoUnfinished"
  }
}
