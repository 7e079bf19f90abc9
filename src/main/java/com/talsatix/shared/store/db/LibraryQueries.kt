/*
 * Stores and reads three tables through a SqlDriver: library_item, which holds per-account lists
 * of records; position, which holds a playback position per record; and position_conflict, which
 * holds server values kept beside a local position. Most reads return a Query backed by a private
 * inner class. That class binds its arguments in placeholder order, runs one SELECT and registers
 * listeners on every table it reads. The public overload that takes a mapper turns each cursor row
 * into any type, and the shorter overload maps into a row class. Each write runs one statement and
 * then calls notifyQueries for the table it changed, so live queries over that table re-run.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Transactions and deferred change notification come from TransacterImpl. Inside a transaction,
 * notifyQueries collects table names and fires listeners when the transaction finishes, not at
 * each statement.
 */
public class LibraryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by index, so indexes 0 to 6 must stay in the same order as the SELECT
   * list in SelectItemsQuery. Non-null columns are forced with !!, while descriptor and slug pass
   * through as nullable.
   */
  public fun <T : Any> selectItems(
    account_id: String,
    list: String,
    mapper: (
      account_id: String,
      list: String,
      kind: String,
      record_id: String,
      added_at_ms: Long,
      descriptor: String?,
      slug: String?,
    ) -> T,
  ): Query<T> = SelectItemsQuery(account_id, list) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Supplies the Library_item constructor as the mapper, so its parameter order must match the
   * mapper signature above.
   */
  public fun selectItems(account_id: String, list: String): Query<Library_item> =
      selectItems(account_id, list, ::Library_item)

  /**
   * COUNT(*) always yields exactly one row, so the result is 0 when the item is absent and never
   * empty. Callers test it against zero rather than checking for a missing row.
   */
  public fun hasItem(
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
  ): Query<Long> = HasItemQuery(account_id, list, kind, record_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A missing item gives no row at all, while a present item with no descriptor gives one row
   * whose value is null. This lets callers tell "not in the list" apart from "in the list without
   * a descriptor".
   */
  public fun <T : Any> selectItemDescriptor(
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
    mapper: (descriptor: String?) -> T,
  ): Query<T> = SelectItemDescriptorQuery(account_id, list, kind, record_id) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps the single nullable descriptor column in the SelectItemDescriptor row type.
   */
  public fun selectItemDescriptor(
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
  ): Query<SelectItemDescriptor> = selectItemDescriptor(account_id, list, kind, record_id,
      ::SelectItemDescriptor)

  /**
   * Returns the item's added_at_ms. The result is empty when the item is not in the list.
   */
  public fun selectItemStamp(
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
  ): Query<Long> = SelectItemStampQuery(account_id, list, kind, record_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts the rows of one list for one account. An unknown account or list gives 0, not an empty
   * result.
   */
  public fun countList(account_id: String, list: String): Query<Long> = CountListQuery(account_id,
      list) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads the same seven columns in the same order as selectItems, but caps the row count at n,
   * taking rows from the smallest added_at_ms upward.
   */
  public fun <T : Any> oldestItems(
    accountId: String,
    list: String,
    n: Long,
    mapper: (
      account_id: String,
      list: String,
      kind: String,
      record_id: String,
      added_at_ms: Long,
      descriptor: String?,
      slug: String?,
    ) -> T,
  ): Query<T> = OldestItemsQuery(accountId, list, n) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Maps into Library_item. Note the parameter is named accountId here, unlike account_id in
   * selectItems.
   */
  public fun oldestItems(
    accountId: String,
    list: String,
    n: Long,
  ): Query<Library_item> = oldestItems(accountId, list, n, ::Library_item)

  /**
   * Column indexes 0 to 10 follow the SELECT list in SelectPositionQuery. parent_id, chapter_id,
   * chapter_number, duration_ms and server_changed_at_ms are read without !! because they may be
   * NULL.
   */
  public fun <T : Any> selectPosition(
    account_id: String,
    kind: String,
    record_id: String,
    mapper: (
      account_id: String,
      kind: String,
      record_id: String,
      parent_id: String?,
      chapter_id: String?,
      chapter_number: Long?,
      position_ms: Long,
      duration_ms: Long?,
      completed: Long,
      changed_at_ms: Long,
      server_changed_at_ms: Long?,
    ) -> T,
  ): Query<T> = SelectPositionQuery(account_id, kind, record_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)
    )
  }

  /**
   * Maps one position row into Position. The result is empty when no position is stored for that
   * record.
   */
  public fun selectPosition(
    account_id: String,
    kind: String,
    record_id: String,
  ): Query<Position> = selectPosition(account_id, kind, record_id, ::Position)

  /**
   * The server values stored for one record, if any. server_chapter_id and server_chapter_number
   * may be NULL; the other columns are forced non-null with !!.
   */
  public fun <T : Any> selectConflict(
    account_id: String,
    kind: String,
    record_id: String,
    mapper: (
      account_id: String,
      kind: String,
      record_id: String,
      server_position_ms: Long,
      server_changed_at_ms: Long,
      server_chapter_id: String?,
      server_chapter_number: Long?,
      server_completed: Long,
    ) -> T,
  ): Query<T> = SelectConflictQuery(account_id, kind, record_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!
    )
  }

  /**
   * Maps into Position_conflict. The result is empty when no conflict is recorded for the record.
   */
  public fun selectConflict(
    account_id: String,
    kind: String,
    record_id: String,
  ): Query<Position_conflict> = selectConflict(account_id, kind, record_id, ::Position_conflict)

  /**
   * Same column layout as selectConflict, but returns every conflict for the account, ordered by
   * kind and then record_id.
   */
  public fun <T : Any> selectConflicts(account_id: String,
      mapper: (
    account_id: String,
    kind: String,
    record_id: String,
    server_position_ms: Long,
    server_changed_at_ms: Long,
    server_chapter_id: String?,
    server_chapter_number: Long?,
    server_completed: Long,
  ) -> T): Query<T> = SelectConflictsQuery(account_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!
    )
  }

  /**
   * Maps every conflict row of the account into Position_conflict.
   */
  public fun selectConflicts(account_id: String): Query<Position_conflict> =
      selectConflicts(account_id, ::Position_conflict)

  /**
   * Returns the account's rows in the fixed 'QUEUE' list, oldest added first, with the full
   * library_item layout.
   */
  public fun <T : Any> selectQueue(account_id: String,
      mapper: (
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
    added_at_ms: Long,
    descriptor: String?,
    slug: String?,
  ) -> T): Query<T> = SelectQueueQuery(account_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Maps queue rows into Library_item, so list is always the literal 'QUEUE' for these rows.
   */
  public fun selectQueue(account_id: String): Query<Library_item> = selectQueue(account_id,
      ::Library_item)

  /**
   * Each row joins a list item with its catalog entry. title and payload are null when no
   * catalog_record matches, because the join is a LEFT JOIN.
   */
  public fun <T : Any> selectRows(
    account_id: String,
    list: String,
    mapper: (
      kind: String,
      record_id: String,
      added_at_ms: Long,
      slug: String?,
      title: String?,
      payload: String?,
    ) -> T,
  ): Query<T> = SelectRowsQuery(account_id, list) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * Maps the joined six columns into SelectRows, newest item first.
   */
  public fun selectRows(account_id: String, list: String): Query<SelectRows> = selectRows(account_id,
      list, ::SelectRows)

  /**
   * slug is declared non-null here, and getString(3)!! is safe, because the SELECT keeps only rows
   * where slug IS NOT NULL.
   */
  public fun <T : Any> selectUnfilled(
    accountId: String,
    n: Long,
    mapper: (
      list: String,
      kind: String,
      record_id: String,
      slug: String,
    ) -> T,
  ): Query<T> = SelectUnfilledQuery(accountId, n) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Up to n member items that have a slug but no catalog_record yet, newest first, mapped into
   * SelectUnfilled.
   */
  public fun selectUnfilled(accountId: String, n: Long): Query<SelectUnfilled> =
      selectUnfilled(accountId, n, ::SelectUnfilled)

  /**
   * Four columns from the 'RECENT' list. The list column is not returned, since every row comes
   * from that list.
   */
  public fun <T : Any> selectRecents(account_id: String,
      mapper: (
    kind: String,
    record_id: String,
    added_at_ms: Long,
    descriptor: String?,
  ) -> T): Query<T> = SelectRecentsQuery(account_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Maps the account's recents, newest first, into SelectRecents.
   */
  public fun selectRecents(account_id: String): Query<SelectRecents> = selectRecents(account_id,
      ::SelectRecents)

  /**
   * Returns items that the guest account has in a list and the given account lacks in the same
   * list. For example, if the guest list holds A and B and the account's holds B, only A is
   * returned.
   */
  public fun <T : Any> selectMissing(
    guest: String,
    list: String,
    account: String,
    mapper: (
      kind: String,
      record_id: String,
      added_at_ms: Long,
      slug: String?,
    ) -> T,
  ): Query<T> = SelectMissingQuery(guest, list, account) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Maps the missing rows, oldest first, into SelectMissing.
   */
  public fun selectMissing(
    guest: String,
    list: String,
    account: String,
  ): Query<SelectMissing> = selectMissing(guest, list, account, ::SelectMissing)

  /**
   * Counts 'RECENT' rows across all accounts, because there is no account filter. The Query
   * factory is given library_item as the table to watch, so the count re-runs on any library_item
   * write.
   */
  public fun countAllRecents(): Query<Long> = Query(-1116243639, arrayOf("library_item"), driver,
      "Library.sq", "countAllRecents",
      "SELECT COUNT(*) FROM library_item WHERE list = 'RECENT'") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The account's episode positions whose record ids start with "src-".
   */
  public fun <T : Any> selectSourcePositions(account_id: String,
      mapper: (
    account_id: String,
    kind: String,
    record_id: String,
    parent_id: String?,
    chapter_id: String?,
    chapter_number: Long?,
    position_ms: Long,
    duration_ms: Long?,
    completed: Long,
    changed_at_ms: Long,
    server_changed_at_ms: Long?,
  ) -> T): Query<T> = SelectSourcePositionsQuery(account_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)
    )
  }

  /**
   * Maps the matching episode positions into Position. The query has no ORDER BY, so row order is
   * not fixed.
   */
  public fun selectSourcePositions(account_id: String): Query<Position> =
      selectSourcePositions(account_id, ::Position)

  /**
   * Looks up one record in the account's 'RECENT' list. The result is empty when that record is
   * not a recent.
   */
  public fun <T : Any> selectRecent(
    account_id: String,
    kind: String,
    record_id: String,
    mapper: (
      kind: String,
      record_id: String,
      added_at_ms: Long,
      descriptor: String?,
    ) -> T,
  ): Query<T> = SelectRecentQuery(account_id, kind, record_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Maps the single recent row, if any, into SelectRecent.
   */
  public fun selectRecent(
    account_id: String,
    kind: String,
    record_id: String,
  ): Query<SelectRecent> = selectRecent(account_id, kind, record_id, ::SelectRecent)

  /**
   * Counts rows in the three member lists across every account. Other lists such as 'QUEUE' and
   * 'RECENT' are excluded by the IN clause.
   */
  public fun countAllMembers(): Query<Long> = Query(-1249657622, arrayOf("library_item"), driver,
      "Library.sq", "countAllMembers",
      "SELECT COUNT(*) FROM library_item WHERE list IN ('FAVOURITE_STATION', 'FAVOURITE_BOOK', 'SUBSCRIPTION')")
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes a list entry with only the five key and time columns. If it collides with an existing
   * row on a unique key, SQLite's REPLACE deletes that row first, so descriptor and slug get their
   * column defaults rather than keeping the old values.
   */
  public fun putItem(
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
    added_at_ms: Long,
  ): QueryResult<Long> {
    // The trailing 5 is the number of bound parameters and must equal the count of ? placeholders.
    val result = driver.execute(1773325317,
        """INSERT OR REPLACE INTO library_item (account_id, list, kind, record_id, added_at_ms) VALUES (?, ?, ?, ?, ?)""", 5) {
          // The bind index starts at 0 and increases once per bind. The bind order therefore has
          // to follow the column order in the VALUES list exactly.
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, list)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
          bindLong(parameterIndex++, added_at_ms)
        }
    // Runs after the statement so listeners re-query only once the row is written. Dropping this
    // call leaves observed library_item queries showing stale data.
    notifyQueries(1773325317) { emit ->
      emit("library_item")
    }
    // Returns the driver's result for the statement, which SqlDriver.execute reports as the count
    // of changed rows.
    return result
  }

  /**
   * Removes one item from one list. Deleting an item that does not exist changes nothing and still
   * notifies listeners.
   */
  public fun deleteItem(
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(271201083,
        """DELETE FROM library_item WHERE account_id = ? AND list = ? AND kind = ? AND record_id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, list)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    notifyQueries(271201083) { emit ->
      emit("library_item")
    }
    return result
  }

  /**
   * Empties one list for one account and leaves the account's other lists untouched.
   */
  public fun deleteList(account_id: String, list: String): QueryResult<Long> {
    val result = driver.execute(271280326,
        """DELETE FROM library_item WHERE account_id = ? AND list = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, list)
        }
    notifyQueries(271280326) { emit ->
      emit("library_item")
    }
    return result
  }

  /**
   * Removes every list entry of the account. Its positions and conflicts are separate tables and
   * need deletePositionsForAccount and deleteConflictsForAccount.
   */
  public fun deleteItemsForAccount(account_id: String): QueryResult<Long> {
    val result = driver.execute(-1823964196,
        """DELETE FROM library_item WHERE account_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
        }
    notifyQueries(-1823964196) { emit ->
      emit("library_item")
    }
    return result
  }

  /**
   * Writes the whole position row. Because REPLACE deletes any colliding row first, every column,
   * including server_changed_at_ms, takes exactly the value passed here.
   */
  public fun putPosition(
    account_id: String,
    kind: String,
    record_id: String,
    parent_id: String?,
    chapter_id: String?,
    chapter_number: Long?,
    position_ms: Long,
    duration_ms: Long?,
    completed: Long,
    changed_at_ms: Long,
    server_changed_at_ms: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(1648238875, """
        |INSERT OR REPLACE INTO position (account_id, kind, record_id, parent_id, chapter_id, chapter_number, position_ms, duration_ms, completed, changed_at_ms, server_changed_at_ms)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Eleven binds for eleven placeholders. The nullable ones (parent_id, chapter_id,
          // chapter_number, duration_ms, server_changed_at_ms) bind SQL NULL when given null.
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
          bindString(parameterIndex++, parent_id)
          bindString(parameterIndex++, chapter_id)
          bindLong(parameterIndex++, chapter_number)
          bindLong(parameterIndex++, position_ms)
          bindLong(parameterIndex++, duration_ms)
          bindLong(parameterIndex++, completed)
          bindLong(parameterIndex++, changed_at_ms)
          bindLong(parameterIndex++, server_changed_at_ms)
        }
    notifyQueries(1648238875) { emit ->
      emit("position")
    }
    return result
  }

  /**
   * Changes only server_changed_at_ms and leaves the position itself as it was. Passing null
   * clears the value, and a missing row means zero rows change.
   */
  public fun setServerChangedAt(
    server_changed_at_ms: Long?,
    account_id: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-369245153,
        """UPDATE position SET server_changed_at_ms = ? WHERE account_id = ? AND kind = ? AND record_id = ?""", 4) {
          var parameterIndex = 0
          // The new value binds first because its ? comes in the SET clause, before the three in
          // WHERE.
          bindLong(parameterIndex++, server_changed_at_ms)
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    notifyQueries(-369245153) { emit ->
      emit("position")
    }
    return result
  }

  /**
   * Overwrites position_ms, completed and server_changed_at_ms with the server values. value and
   * value_ feed COALESCE, so a null keeps the stored chapter_id or chapter_number. For example,
   * value = null and value_ = 3 keep chapter_id and set chapter_number to 3.
   */
  public fun mergeServerPosition(
    position_ms: Long,
    completed: Long,
    server_changed_at_ms: Long?,
    value: String?,
    value_: Long?,
    account_id: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1460575065,
        """UPDATE position SET position_ms = ?, completed = ?, server_changed_at_ms = ?, chapter_id = COALESCE(?, chapter_id), chapter_number = COALESCE(?, chapter_number) WHERE account_id = ? AND kind = ? AND record_id = ?""", 8) {
          var parameterIndex = 0
          bindLong(parameterIndex++, position_ms)
          bindLong(parameterIndex++, completed)
          bindLong(parameterIndex++, server_changed_at_ms)
          // value fills the chapter_id COALESCE and value_ fills chapter_number. Swapping these
          // two binds would write an id into the number column.
          bindString(parameterIndex++, value)
          bindLong(parameterIndex++, value_)
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    // parent_id, duration_ms and changed_at_ms are not touched by this update, but listeners on
    // position are still notified.
    notifyQueries(-1460575065) { emit ->
      emit("position")
    }
    return result
  }

  /**
   * Removes all position rows of the account across every kind.
   */
  public fun deletePositionsForAccount(account_id: String): QueryResult<Long> {
    val result = driver.execute(2056368134,
        """DELETE FROM position WHERE account_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
        }
    notifyQueries(2056368134) { emit ->
      emit("position")
    }
    return result
  }

  /**
   * Records the server's values for a record. REPLACE keeps at most one conflict per key, so the
   * latest call wins.
   */
  public fun putConflict(
    account_id: String,
    kind: String,
    record_id: String,
    server_position_ms: Long,
    server_changed_at_ms: Long,
    server_chapter_id: String?,
    server_chapter_number: Long?,
    server_completed: Long,
  ): QueryResult<Long> {
    val result = driver.execute(320385988,
        """INSERT OR REPLACE INTO position_conflict (account_id, kind, record_id, server_position_ms, server_changed_at_ms, server_chapter_id, server_chapter_number, server_completed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)""", 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
          bindLong(parameterIndex++, server_position_ms)
          bindLong(parameterIndex++, server_changed_at_ms)
          // server_chapter_id and server_chapter_number may be null and bind as NULL; the other
          // server values are required.
          bindString(parameterIndex++, server_chapter_id)
          bindLong(parameterIndex++, server_chapter_number)
          bindLong(parameterIndex++, server_completed)
        }
    notifyQueries(320385988) { emit ->
      emit("position_conflict")
    }
    return result
  }

  /**
   * Removes the conflict for one record and notifies position_conflict listeners, so
   * selectConflicts re-runs.
   */
  public fun deleteConflict(
    account_id: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1417515002,
        """DELETE FROM position_conflict WHERE account_id = ? AND kind = ? AND record_id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    notifyQueries(1417515002) { emit ->
      emit("position_conflict")
    }
    return result
  }

  /**
   * Clears every conflict of the account.
   */
  public fun deleteConflictsForAccount(account_id: String): QueryResult<Long> {
    val result = driver.execute(34474429,
        """DELETE FROM position_conflict WHERE account_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
        }
    notifyQueries(34474429) { emit ->
      emit("position_conflict")
    }
    return result
  }

  /**
   * list is fixed to 'QUEUE' in the SQL, so callers cannot put to another list through this
   * method. slug is not written, so on REPLACE it falls back to its default.
   */
  public fun putQueueItem(
    account_id: String,
    kind: String,
    record_id: String,
    added_at_ms: Long,
    descriptor: String?,
  ): QueryResult<Long> {
    val result = driver.execute(403869202,
        """INSERT OR REPLACE INTO library_item (account_id, list, kind, record_id, added_at_ms, descriptor) VALUES (?, 'QUEUE', ?, ?, ?, ?)""", 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
          bindLong(parameterIndex++, added_at_ms)
          bindString(parameterIndex++, descriptor)
        }
    notifyQueries(403869202) { emit ->
      emit("library_item")
    }
    return result
  }

  /**
   * Writes slug but not descriptor, so replacing an existing row resets descriptor to its default.
   * selectUnfilled later picks up rows whose slug is set.
   */
  public fun putMember(
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
    added_at_ms: Long,
    slug: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-835492084,
        """INSERT OR REPLACE INTO library_item (account_id, list, kind, record_id, added_at_ms, slug) VALUES (?, ?, ?, ?, ?, ?)""", 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, list)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
          bindLong(parameterIndex++, added_at_ms)
          bindString(parameterIndex++, slug)
        }
    notifyQueries(-835492084) { emit ->
      emit("library_item")
    }
    return result
  }

  /**
   * Updates slug in place, so descriptor and added_at_ms are kept, unlike a put. The new value
   * comes first in the parameters to match the SET placeholder.
   */
  public fun setSlug(
    slug: String?,
    account_id: String,
    list: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-316906640,
        """UPDATE library_item SET slug = ? WHERE account_id = ? AND list = ? AND kind = ? AND record_id = ?""", 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, slug)
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, list)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    notifyQueries(-316906640) { emit ->
      emit("library_item")
    }
    return result
  }

  /**
   * Same as putQueueItem but into the 'RECENT' list. A repeated put replaces the row, so
   * added_at_ms moves to the new value and the item moves in selectRecents order.
   */
  public fun putRecent(
    account_id: String,
    kind: String,
    record_id: String,
    added_at_ms: Long,
    descriptor: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-692641075,
        """INSERT OR REPLACE INTO library_item (account_id, list, kind, record_id, added_at_ms, descriptor) VALUES (?, 'RECENT', ?, ?, ?, ?)""", 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
          bindLong(parameterIndex++, added_at_ms)
          bindString(parameterIndex++, descriptor)
        }
    notifyQueries(-692641075) { emit ->
      emit("library_item")
    }
    return result
  }

  /**
   * Removes one record's position and leaves any position_conflict row for it in place.
   */
  public fun deletePosition(
    account_id: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1549599407,
        """DELETE FROM position WHERE account_id = ? AND kind = ? AND record_id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    notifyQueries(-1549599407) { emit ->
      emit("position")
    }
    return result
  }

  /**
   * The 'RECENT' literal limits the delete to that list, so the same record in other lists stays.
   */
  public fun deleteRecent(
    account_id: String,
    kind: String,
    record_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1125018493,
        """DELETE FROM library_item WHERE account_id = ? AND list = 'RECENT' AND kind = ? AND record_id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, record_id)
        }
    notifyQueries(-1125018493) { emit ->
      emit("library_item")
    }
    return result
  }

  /**
   * Query subclass for selectItems. It keeps the bound arguments and reads driver from the
   * enclosing LibraryQueries.
   */
  private inner class SelectItemsQuery<out T : Any>(
    public val account_id: String,
    public val list: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers for library_item changes, so notifyQueries("library_item") from any write here
     * triggers a re-run.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    /**
     * ORDER BY added_at_ms with kind and record_id as tie-breakers gives a fixed order even when
     * two items share a timestamp.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1154576359,
        """SELECT library_item.account_id, library_item.list, library_item.kind, library_item.record_id, library_item.added_at_ms, library_item.descriptor, library_item.slug FROM library_item WHERE account_id = ? AND list = ? ORDER BY added_at_ms, kind, record_id""", mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, list)
    }

    /**
     * The label shown when the query is printed or logged.
     */
    override fun toString(): String = "Library.sq:selectItems"
  }

  /**
   * Query subclass for hasItem. It holds all four key parts, all bound as strings.
   */
  private inner class HasItemQuery<out T : Any>(
    public val account_id: String,
    public val list: String,
    public val kind: String,
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    /**
     * The four placeholders bind in the order account_id, list, kind, record_id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1605243376,
        """SELECT COUNT(*) FROM library_item WHERE account_id = ? AND list = ? AND kind = ? AND record_id = ?""", mapper, 4) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, list)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, record_id)
    }

    override fun toString(): String = "Library.sq:hasItem"
  }

  /**
   * Query subclass for selectItemDescriptor. It watches library_item, so it updates after putItem,
   * putQueueItem, putRecent or deletes.
   */
  private inner class SelectItemDescriptorQuery<out T : Any>(
    public val account_id: String,
    public val list: String,
    public val kind: String,
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1775854235,
        """SELECT descriptor FROM library_item WHERE account_id = ? AND list = ? AND kind = ? AND record_id = ?""", mapper, 4) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, list)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, record_id)
    }

    override fun toString(): String = "Library.sq:selectItemDescriptor"
  }

  /**
   * Query subclass for selectItemStamp.
   */
  private inner class SelectItemStampQuery<out T : Any>(
    public val account_id: String,
    public val list: String,
    public val kind: String,
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    /**
     * Selects only added_at_ms, so the mapper reads column 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1683199721,
        """SELECT added_at_ms FROM library_item WHERE account_id = ? AND list = ? AND kind = ? AND record_id = ?""", mapper, 4) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, list)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, record_id)
    }

    override fun toString(): String = "Library.sq:selectItemStamp"
  }

  /**
   * Query subclass for countList.
   */
  private inner class CountListQuery<out T : Any>(
    public val account_id: String,
    public val list: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1164794576,
        """SELECT COUNT(*) FROM library_item WHERE account_id = ? AND list = ?""", mapper, 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, list)
        }

    override fun toString(): String = "Library.sq:countList"
  }

  /**
   * Query subclass for oldestItems. n is kept as a Long and bound as the LIMIT.
   */
  private inner class OldestItemsQuery<out T : Any>(
    public val accountId: String,
    public val list: String,
    public val n: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    /**
     * The same ordering as selectItems, so oldestItems(n) returns the first n rows of selectItems.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1266743492,
        """SELECT library_item.account_id, library_item.list, library_item.kind, library_item.record_id, library_item.added_at_ms, library_item.descriptor, library_item.slug FROM library_item WHERE account_id = ? AND list = ? ORDER BY added_at_ms, kind, record_id LIMIT ?""", mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, accountId)
      bindString(parameterIndex++, list)
      // SQLite treats a negative LIMIT as no limit, so a negative n returns every row, and n = 0
      // returns none.
      bindLong(parameterIndex++, n)
    }

    override fun toString(): String = "Library.sq:oldestItems"
  }

  /**
   * Query subclass for selectPosition. It watches only the position table.
   */
  private inner class SelectPositionQuery<out T : Any>(
    public val account_id: String,
    public val kind: String,
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("position", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("position", listener = listener)
    }

    /**
     * The 11 selected columns are in table order, and that order is what the mapper indexes in
     * selectPosition rely on.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1455672226,
        """SELECT position.account_id, position.kind, position.record_id, position.parent_id, position.chapter_id, position.chapter_number, position.position_ms, position.duration_ms, position.completed, position.changed_at_ms, position.server_changed_at_ms FROM position WHERE account_id = ? AND kind = ? AND record_id = ?""", mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, record_id)
    }

    override fun toString(): String = "Library.sq:selectPosition"
  }

  /**
   * Query subclass for selectConflict. It watches only position_conflict, so position writes do
   * not re-run it.
   */
  private inner class SelectConflictQuery<out T : Any>(
    public val account_id: String,
    public val kind: String,
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("position_conflict", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("position_conflict", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(127819339,
        """SELECT position_conflict.account_id, position_conflict.kind, position_conflict.record_id, position_conflict.server_position_ms, position_conflict.server_changed_at_ms, position_conflict.server_chapter_id, position_conflict.server_chapter_number, position_conflict.server_completed FROM position_conflict WHERE account_id = ? AND kind = ? AND record_id = ?""", mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, record_id)
    }

    override fun toString(): String = "Library.sq:selectConflict"
  }

  /**
   * Query subclass for selectConflicts, bound to the account alone.
   */
  private inner class SelectConflictsQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("position_conflict", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("position_conflict", listener = listener)
    }

    /**
     * Same column list as selectConflict, without the kind and record filters and with ORDER BY
     * kind, record_id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-332567672,
        """SELECT position_conflict.account_id, position_conflict.kind, position_conflict.record_id, position_conflict.server_position_ms, position_conflict.server_changed_at_ms, position_conflict.server_chapter_id, position_conflict.server_chapter_number, position_conflict.server_completed FROM position_conflict WHERE account_id = ? ORDER BY kind, record_id""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
    }

    override fun toString(): String = "Library.sq:selectConflicts"
  }

  /**
   * Query subclass for selectQueue. The list value is a literal in the SQL, so only the account is
   * bound.
   */
  private inner class SelectQueueQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1161994552,
        """SELECT library_item.account_id, library_item.list, library_item.kind, library_item.record_id, library_item.added_at_ms, library_item.descriptor, library_item.slug FROM library_item WHERE account_id = ? AND list = 'QUEUE' ORDER BY added_at_ms, kind, record_id""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
    }

    override fun toString(): String = "Library.sq:selectQueue"
  }

  /**
   * Query subclass for selectRows. It listens on two tables because its result depends on both.
   */
  private inner class SelectRowsQuery<out T : Any>(
    public val account_id: String,
    public val list: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Passing both names means a change to catalog_record also re-runs the query, for example when
     * an entry's title arrives.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", "catalog_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", "catalog_record", listener = listener)
    }

    /**
     * Aliases i and c keep the join readable. Matching on account_id, kind and record_id ties each
     * item to its own account's catalog entry, and the order is newest first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1145886930, """
    |SELECT i.kind, i.record_id, i.added_at_ms, i.slug, c.title, c.payload
    |FROM library_item i
    |LEFT JOIN catalog_record c ON c.account_id = i.account_id AND c.kind = i.kind AND c.record_id = i.record_id
    |WHERE i.account_id = ? AND i.list = ?
    |ORDER BY i.added_at_ms DESC, i.kind, i.record_id
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, list)
    }

    override fun toString(): String = "Library.sq:selectRows"
  }

  /**
   * Query subclass for selectUnfilled. It listens on catalog_record as well, so a row drops out
   * once its catalog entry is stored.
   */
  private inner class SelectUnfilledQuery<out T : Any>(
    public val accountId: String,
    public val n: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", "catalog_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", "catalog_record", listener = listener)
    }

    /**
     * NOT EXISTS keeps items with no matching catalog_record. IS NOT NULL drops rows without a
     * slug, and LIMIT caps the batch at n.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(319870900, """
    |SELECT i.list, i.kind, i.record_id, i.slug
    |FROM library_item i
    |WHERE i.account_id = ? AND i.list IN ('FAVOURITE_STATION', 'FAVOURITE_BOOK', 'SUBSCRIPTION') AND i.slug IS NOT NULL
    |AND NOT EXISTS (SELECT 1 FROM catalog_record c WHERE c.account_id = i.account_id AND c.kind = i.kind AND c.record_id = i.record_id)
    |ORDER BY i.added_at_ms DESC, i.kind, i.record_id
    |LIMIT ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, accountId)
      // n binds second, to the LIMIT placeholder at the end of the statement.
      bindLong(parameterIndex++, n)
    }

    override fun toString(): String = "Library.sq:selectUnfilled"
  }

  /**
   * Query subclass for selectRecents.
   */
  private inner class SelectRecentsQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    /**
     * Newest first, with kind and record_id breaking ties between equal timestamps.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(412393439,
        """SELECT kind, record_id, added_at_ms, descriptor FROM library_item WHERE account_id = ? AND list = 'RECENT' ORDER BY added_at_ms DESC, kind, record_id""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
    }

    override fun toString(): String = "Library.sq:selectRecents"
  }

  /**
   * Query subclass for selectMissing. Both accounts' rows come from library_item, so that is the
   * only table it watches.
   */
  private inner class SelectMissingQuery<out T : Any>(
    public val guest: String,
    public val list: String,
    public val account: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    /**
     * The outer alias g reads the guest rows and the inner alias a checks the other account. The
     * shared list, kind and record_id must all match for a row to count as present.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(399547341, """
    |SELECT g.kind, g.record_id, g.added_at_ms, g.slug FROM library_item g
    |WHERE g.account_id = ? AND g.list = ?
    |AND NOT EXISTS (SELECT 1 FROM library_item a WHERE a.account_id = ? AND a.list = g.list AND a.kind = g.kind AND a.record_id = g.record_id)
    |ORDER BY g.added_at_ms
    """.trimMargin(), mapper, 3) {
      // Binds in placeholder order: guest for g.account_id, then list, then account for
      // a.account_id.
      var parameterIndex = 0
      bindString(parameterIndex++, guest)
      bindString(parameterIndex++, list)
      bindString(parameterIndex++, account)
    }

    override fun toString(): String = "Library.sq:selectMissing"
  }

  /**
   * Query subclass for selectSourcePositions, watching the position table.
   */
  private inner class SelectSourcePositionsQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("position", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("position", listener = listener)
    }

    /**
     * LIKE 'src-%' matches any record_id beginning with that text. SQLite's LIKE ignores ASCII
     * case, so an id starting "SRC-" also matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-818481674,
        """SELECT position.account_id, position.kind, position.record_id, position.parent_id, position.chapter_id, position.chapter_number, position.position_ms, position.duration_ms, position.completed, position.changed_at_ms, position.server_changed_at_ms FROM position WHERE account_id = ? AND kind = 'EPISODE' AND record_id LIKE 'src-%'""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
    }

    override fun toString(): String = "Library.sq:selectSourcePositions"
  }

  /**
   * Query subclass for selectRecent, keyed by account, kind and record_id.
   */
  private inner class SelectRecentQuery<out T : Any>(
    public val account_id: String,
    public val kind: String,
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("library_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("library_item", listener = listener)
    }

    /**
     * Binds three values and keeps list fixed to 'RECENT' in the SQL, so the row shape matches
     * SelectRecentsQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1675870996,
        """SELECT kind, record_id, added_at_ms, descriptor FROM library_item WHERE account_id = ? AND list = 'RECENT' AND kind = ? AND record_id = ?""", mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, record_id)
    }

    override fun toString(): String = "Library.sq:selectRecent"
  }
}
