/*
 * Reads and changes the auto_download_seen table, which holds each account's seen item ids. Reads
 * go through selectSeen, which returns a Query whose SQL runs only when executed. The Query
 * listens on the table name. Each write first executes its statement through the driver. It then
 * calls notifyQueries for auto_download_seen, so listeners registered by selectSeen queries are
 * told the table changed. The two set-based deletes size their placeholder list from the
 * collection passed in.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AutoDownloadQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    /**
     * The cursor maps column 0, item_id, and asserts it non-null. The SQL itself lives in
     * SelectSeenQuery.
     */
    public fun selectSeen(account_id: String): Query<String> = SelectSeenQuery(account_id) { cursor ->
        cursor.getString(0)!!
    }

    /**
     * INSERT-OR-IGNORE: re-inserting an existing item is a no-op, so its original
     * seen stamp is kept, not refreshed.
     */
    public fun insertSeen(
        account_id: String,
        item_id: String,
        podcast_id: String,
        seen_at_ms: Long,
    ): QueryResult<Long> {
      // The integer is the driver's statement identifier. Values are bound by position from index
      // 0, in the same order as the column list.
      val result = driver.execute(-145201051, """INSERT OR IGNORE INTO auto_download_seen (account_id, item_id, podcast_id, seen_at_ms) VALUES (?, ?, ?, ?)""", 4) {
            var parameterIndex = 0
            bindString(parameterIndex++, account_id)
            bindString(parameterIndex++, item_id)
            bindString(parameterIndex++, podcast_id)
            bindLong(parameterIndex++, seen_at_ms)
          }
      // The notification comes after the execute, so any listener that reruns a query sees the
      // changed rows.
      notifyQueries(-145201051) { emit ->
        emit("auto_download_seen")
      }
      return result
    }

    public fun deleteSeen(account_id: String, item_id: String): QueryResult<Long> {
      val result = driver.execute(653222487, """DELETE FROM auto_download_seen WHERE account_id = ? AND item_id = ?""", 2) {
            var parameterIndex = 0
            bindString(parameterIndex++, account_id)
            bindString(parameterIndex++, item_id)
          }
      notifyQueries(653222487) { emit ->
        emit("auto_download_seen")
      }
      return result
    }

    /**
     * Drop this show's seen items absent from the given [item_id] set, in one statement.
     */
    public fun pruneSeenForShow(
        account_id: String,
        podcast_id: String,
        item_id: Collection<String>,
    ): QueryResult<Long> {
      // The placeholder text grows with the collection size. For example, three ids give three
      // markers and a total of 2 + 3 = 5 parameters. Because the SQL changes with the count,
      // execute gets a null identifier.
      val item_idIndexes = createArguments(count = item_id.size)
      val result = driver.execute(null, """DELETE FROM auto_download_seen WHERE account_id = ? AND podcast_id = ? AND item_id NOT IN $item_idIndexes""", 2 + item_id.size) {
            var parameterIndex = 0
            bindString(parameterIndex++, account_id)
            bindString(parameterIndex++, podcast_id)

            // The ids are bound after the account and show, so with three ids they fill positions
            // 2 to 4.
            item_id.forEach {
              bindString(parameterIndex++, it)
            }
          }
      notifyQueries(-210511566) { emit ->
        emit("auto_download_seen")
      }
      return result
    }

    /** Drop seen rows for every show NOT in [podcast_id]. */
    public fun deleteSeenForShowsNotIn(account_id: String, podcast_id: Collection<String>):
        QueryResult<Long> {
      // The shows take positions after the account. For example, two shows give 1 + 2 = 3
      // parameters.
      val podcast_idIndexes = createArguments(count = podcast_id.size)
      val result = driver.execute(null, """DELETE FROM auto_download_seen WHERE account_id = ? AND podcast_id NOT IN $podcast_idIndexes""", 1 + podcast_id.size) {
            var parameterIndex = 0
            bindString(parameterIndex++, account_id)

            podcast_id.forEach {
              bindString(parameterIndex++, it)
            }
          }
      notifyQueries(884140148) { emit ->
        emit("auto_download_seen")
      }
      return result
    }

    /** Wipe the account's seen set. */
    public fun deleteSeenForAccount(account_id: String): QueryResult<Long> {
      // This matches on account only, so rows for every show of that account go.
      val result = driver.execute(594071259, """DELETE FROM auto_download_seen WHERE account_id = ?""", 1) {
            var parameterIndex = 0
            bindString(parameterIndex++, account_id)
          }
      notifyQueries(594071259) { emit ->
        emit("auto_download_seen")
      }
      return result
    }

    /**
     * It is an inner class so it can reach the enclosing driver. Listeners attach to the table
     * name that every write notifies.
     */
    private inner class SelectSeenQuery<out T : Any>(
        public val account_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("auto_download_seen", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("auto_download_seen", listener = listener)
        }

        /**
         * Only account_id is bound, at index 0. The caller's mapper turns each row into a result.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1527644456, """SELECT item_id FROM auto_download_seen WHERE account_id = ?""",
                mapper, 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
        }

        override fun toString(): String = "AutoDownload.sq:selectSeen"
    }
}
