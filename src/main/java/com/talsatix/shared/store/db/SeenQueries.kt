/*
 * Gives typed SQL access to catalog_record, the stored copies of records seen for each account,
 * and to eviction through the evictable_record selection. Single-record lookups return re-runnable
 * [Query] objects. Each write runs one statement and then notifies catalog_record, which makes
 * every query watching that table re-run. [copyRecord] duplicates a record into another account,
 * and [countEvictable] and [deleteOldestEvictable] let a caller trim the oldest evictable rows.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SeenQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * parent_id and origin_url may be null; every other column is asserted non-null and read by its
   * position.
   */
  public fun <T : Any> selectRecord(
    account_id: String,
    kind: String,
    record_id: String,
    mapper: (
      account_id: String,
      kind: String,
      record_id: String,
      parent_id: String?,
      title: String,
      origin_url: String?,
      payload: String,
      last_seen_ms: Long,
    ) -> T,
  ): Query<T> = SelectRecordQuery(account_id, kind, record_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The same lookup, returned as [Catalog_record] rows.
   */
  public fun selectRecord(
    account_id: String,
    kind: String,
    record_id: String,
  ): Query<Catalog_record> = selectRecord(account_id, kind, record_id, ::Catalog_record)

  /**
   * Counts the records of every account together.
   */
  public fun countRecords(): Query<Long> = Query(308971911, arrayOf("catalog_record"), driver,
      "Seen.sq", "countRecords", "SELECT COUNT(*) FROM catalog_record") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * It counts evictable_record but watches catalog_record, library_item and position, so a change
   * to any of those three tables re-runs it.
   */
  public fun countEvictable(): Query<Long> = Query(431148657, arrayOf("catalog_record",
      "library_item", "position"), driver, "Seen.sq", "countEvictable",
      "SELECT COUNT(*) FROM evictable_record") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Upsert: a record seen again is replaced whole, with the new last-seen stamp.
   */
  public fun putRecord(
    account_id: String,
    kind: String,
    record_id: String,
    parent_id: String?,
    title: String,
    origin_url: String?,
    payload: String,
    last_seen_ms: Long,
  ): QueryResult<Long> {
    // The binding order must follow the column list; an existing row that conflicts is replaced by
    // this one.
    val result = driver.execute(1537538196, """
        |INSERT OR REPLACE INTO catalog_record (account_id, kind, record_id, parent_id, title, origin_url, payload, last_seen_ms)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
          bindString(parameterIndex++, parent_id)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, origin_url)
          bindString(parameterIndex++, payload)
          bindLong(parameterIndex++, last_seen_ms)
        }
    notifyQueries(1537538196) { emit ->
      emit("catalog_record")
    }
    return result
  }

  public fun touchRecord(
    last_seen_ms: Long,
    account_id: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    // Only the stamp changes; a missing record stays missing and is not created.
    val result = driver.execute(1857852719,
        """UPDATE catalog_record SET last_seen_ms = ? WHERE account_id = ? AND kind = ? AND record_id = ?""",
        4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, last_seen_ms)
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    notifyQueries(1857852719) { emit ->
      emit("catalog_record")
    }
    return result
  }

  /**
   * Copies one record of [fromAccount] to [account], stamped [capturedAtMs]; nothing when the
   * record is absent.
   */
  public fun copyRecord(
    account: String,
    capturedAtMs: Long,
    fromAccount: String,
    kind: String,
    recordId: String,
  ): QueryResult<Long> {
    // Only the account and the stamp come from the arguments; every other column is copied from
    // the source row. When no source row matches, the SELECT yields nothing and no row is written.
    // A conflicting row under the target account is replaced.
    val result = driver.execute(132960264, """
        |INSERT OR REPLACE INTO catalog_record (account_id, kind, record_id, parent_id, title, origin_url, payload, last_seen_ms)
        |SELECT ?, kind, record_id, parent_id, title, origin_url, payload, ? FROM catalog_record
        |WHERE account_id = ? AND kind = ? AND record_id = ?
        """.trimMargin(), 5) {
          // The arguments bind in SQL order: the target account and the stamp first, then the
          // three source keys.
          var parameterIndex = 0
          bindString(parameterIndex++, account)
          bindLong(parameterIndex++, capturedAtMs)
          bindString(parameterIndex++, fromAccount)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, recordId)
        }
    notifyQueries(132960264) { emit ->
      emit("catalog_record")
    }
    return result
  }

  /**
   * Deletes the [value] least recently seen evictable records, across accounts.
   */
  public fun deleteOldestEvictable(value: Long): QueryResult<Long> {
    // Rows are ordered by last_seen_ms across all accounts, not per account. For example, with
    // stamps 3, 7 and 9 and a [value] of 2, the rows stamped 3 and 7 are deleted.
    val result = driver.execute(-701673998, """
        |DELETE FROM catalog_record WHERE (account_id, kind, record_id) IN (
        |    SELECT account_id, kind, record_id FROM evictable_record ORDER BY last_seen_ms LIMIT ?
        |)
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, value)
        }
    // Only catalog_record is notified, and that is one of the tables [countEvictable] watches.
    notifyQueries(-701673998) { emit ->
      emit("catalog_record")
    }
    return result
  }

  /**
   * Removes exactly one record of one kind for one account.
   */
  public fun deleteRecord(
    account_id: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-416552303,
        """DELETE FROM catalog_record WHERE account_id = ? AND kind = ? AND record_id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    notifyQueries(-416552303) { emit ->
      emit("catalog_record")
    }
    return result
  }

  /**
   * Clears every kind of record for the account in one statement.
   */
  public fun deleteRecordsForAccount(account_id: String): QueryResult<Long> {
    val result = driver.execute(1816336653, """DELETE FROM catalog_record WHERE account_id = ?""",
        1) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
        }
    notifyQueries(1816336653) { emit ->
      emit("catalog_record")
    }
    return result
  }

  /**
   * Re-runs after any write to catalog_record, not just writes to the record it selects.
   */
  private inner class SelectRecordQuery<out T : Any>(
    public val account_id: String,
    public val kind: String,
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_record", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_record", listener = listener)
    }

    /**
     * Selects one record by account, kind and id, bound in that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(679231914, """SELECT catalog_record.account_id, catalog_record.kind, catalog_record.record_id, catalog_record.parent_id, catalog_record.title, catalog_record.origin_url, catalog_record.payload, catalog_record.last_seen_ms FROM catalog_record WHERE account_id = ? AND kind = ? AND record_id = ?""",
        mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, record_id)
    }

    override fun toString(): String = "Seen.sq:selectRecord"
  }
}
