/*
 * Keeps a per-account queue of pending changes in the outbox table and lets a sender read, edit,
 * mark and remove its rows through a SqlDriver. Reads return Query objects that listen on the
 * "outbox" table, and every write method calls notifyQueries for that table, so observed reads
 * re-run after any change. Each edit bumps a row's generation. A sender can therefore read the
 * oldest row, keep its generation, call markAttempted, and later call ackIfUnchanged with that
 * generation. If the row was edited in the meantime, the ack deletes nothing and the row stays
 * queued. All statements bind their values as parameters in placeholder order.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Gets transaction support from TransacterImpl, whose driver is shared by every statement here and
 * by the inner query classes.
 */
public class OutboxQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Looks up rows that match all three key columns and maps each cursor row to T. Cursor indexes 0
   * to 16 follow the column order of the SELECT in SelectByKeyQuery, so reordering either side
   * shifts values into the wrong parameters. Columns read with !! (seq, account_id, op, item_key,
   * changed_at_ms, generation, attempted, attempts) throw if the database holds NULL there.
   */
  public fun <T : Any> selectByKey(
    account_id: String,
    op: String,
    item_key: String,
    mapper: (
      seq: Long,
      account_id: String,
      op: String,
      item_key: String,
      parent_id: String?,
      desired_on: Long?,
      position_ms: Long?,
      duration_ms: Long?,
      completed: Long?,
      chapter_id: String?,
      chapter_number: Long?,
      started_at_ms: Long?,
      listen_seconds: Long?,
      changed_at_ms: Long,
      generation: Long,
      attempted: Long,
      attempts: Long,
    ) -> T,
  ): Query<T> = SelectByKeyQuery(account_id, op, item_key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!
    )
  }

  /**
   * Same lookup with the Outbox constructor as mapper, so that constructor's parameter order must
   * match the 17 mapper arguments.
   */
  public fun selectByKey(
    account_id: String,
    op: String,
    item_key: String,
  ): Query<Outbox> = selectByKey(account_id, op, item_key, ::Outbox)

  /**
   * Yields at most one row: the account's entry with the lowest seq, or nothing when the account
   * has no entries. Mapping works as in selectByKey.
   */
  public fun <T : Any> selectOldest(account_id: String, mapper: (
      seq: Long,
      account_id: String,
      op: String,
      item_key: String,
      parent_id: String?,
      desired_on: Long?,
      position_ms: Long?,
      duration_ms: Long?,
      completed: Long?,
      chapter_id: String?,
      chapter_number: Long?,
      started_at_ms: Long?,
      listen_seconds: Long?,
      changed_at_ms: Long,
      generation: Long,
      attempted: Long,
      attempts: Long,
    ) -> T): Query<T> = SelectOldestQuery(account_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!
    )
  }

  /**
   * Outbox-typed form of selectOldest.
   */
  public fun selectOldest(account_id: String): Query<Outbox> = selectOldest(account_id, ::Outbox)

  /**
   * Works like selectOldest but skips rows whose op is in the given collection. For example, with
   * rows seq 4 op "a" and seq 7 op "b", passing ["a"] returns seq 7.
   */
  public fun <T : Any> selectOldestExcept(
    account_id: String,
    op: Collection<String>,
    mapper: (
      seq: Long,
      account_id: String,
      op: String,
      item_key: String,
      parent_id: String?,
      desired_on: Long?,
      position_ms: Long?,
      duration_ms: Long?,
      completed: Long?,
      chapter_id: String?,
      chapter_number: Long?,
      started_at_ms: Long?,
      listen_seconds: Long?,
      changed_at_ms: Long,
      generation: Long,
      attempted: Long,
      attempts: Long,
    ) -> T,
  ): Query<T> = SelectOldestExceptQuery(account_id, op) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!
    )
  }

  /**
   * Outbox-typed form of selectOldestExcept.
   */
  public fun selectOldestExcept(account_id: String, op: Collection<String>): Query<Outbox> =
      selectOldestExcept(account_id, op, ::Outbox)

  /**
   * Returns every row of the account in ascending seq order, mapped as in selectByKey.
   */
  public fun <T : Any> selectAll(account_id: String, mapper: (
      seq: Long,
      account_id: String,
      op: String,
      item_key: String,
      parent_id: String?,
      desired_on: Long?,
      position_ms: Long?,
      duration_ms: Long?,
      completed: Long?,
      chapter_id: String?,
      chapter_number: Long?,
      started_at_ms: Long?,
      listen_seconds: Long?,
      changed_at_ms: Long,
      generation: Long,
      attempted: Long,
      attempts: Long,
    ) -> T): Query<T> = SelectAllQuery(account_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!
    )
  }

  /**
   * Outbox-typed form of selectAll.
   */
  public fun selectAll(account_id: String): Query<Outbox> = selectAll(account_id, ::Outbox)

  /**
   * COUNT(*) without grouping always yields exactly one row, with value 0 for an account with no
   * entries, so the !! on column 0 holds.
   */
  public fun countForAccount(account_id: String): Query<Long> = CountForAccountQuery(account_id) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Adds one queue row from the given values. seq, generation, attempted and attempts are not set
   * by this statement, so the database supplies them.
   */
  public fun insertEntry(
    account_id: String,
    op: String,
    item_key: String,
    parent_id: String?,
    desired_on: Long?,
    position_ms: Long?,
    duration_ms: Long?,
    completed: Long?,
    chapter_id: String?,
    chapter_number: Long?,
    started_at_ms: Long?,
    listen_seconds: Long?,
    changed_at_ms: Long,
  ): QueryResult<Long> {
    // The 13 placeholders match the 13 listed columns, and the count passed to execute must stay
    // equal to them.
    val result = driver.execute(-841231966, """
        |INSERT INTO outbox (account_id, op, item_key, parent_id, desired_on, position_ms, duration_ms, completed, chapter_id, chapter_number, started_at_ms, listen_seconds, changed_at_ms)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // parameterIndex starts at 0 and rises by one per bind, so the bind calls must keep the
          // order of the column list.
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, op)
          bindString(parameterIndex++, item_key)
          bindString(parameterIndex++, parent_id)
          bindLong(parameterIndex++, desired_on)
          bindLong(parameterIndex++, position_ms)
          bindLong(parameterIndex++, duration_ms)
          bindLong(parameterIndex++, completed)
          bindString(parameterIndex++, chapter_id)
          bindLong(parameterIndex++, chapter_number)
          bindLong(parameterIndex++, started_at_ms)
          bindLong(parameterIndex++, listen_seconds)
          bindLong(parameterIndex++, changed_at_ms)
        }
    // Notifies listeners registered on "outbox", so every read query in this class re-runs and can
    // see the new row.
    notifyQueries(-841231966) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * generation bumps on every mutation.
   */
  public fun updateToggle(
    desired_on: Long?,
    changed_at_ms: Long,
    seq: Long,
  ): QueryResult<Long> {
    // Changes desired_on and changed_at_ms of the one row with this seq. The result is the
    // driver's count of changed rows, which is 0 if no row has that seq.
    val result = driver.execute(-1572748748, """UPDATE outbox SET desired_on = ?, changed_at_ms = ?, generation = generation + 1 WHERE seq = ?""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, desired_on)
          bindLong(parameterIndex++, changed_at_ms)
          bindLong(parameterIndex++, seq)
        }
    notifyQueries(-1572748748) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * generation bumps on every mutation.
   */
  public fun updatePosition(
    parent_id: String?,
    position_ms: Long?,
    duration_ms: Long?,
    completed: Long?,
    chapter_id: String?,
    chapter_number: Long?,
    changed_at_ms: Long,
    seq: Long,
  ): QueryResult<Long> {
    // Writes all six position columns together, so a null argument stores NULL instead of keeping
    // the old value. desired_on, started_at_ms and listen_seconds are left as they are.
    val result = driver.execute(-1913690103, """UPDATE outbox SET parent_id = ?, position_ms = ?, duration_ms = ?, completed = ?, chapter_id = ?, chapter_number = ?, changed_at_ms = ?, generation = generation + 1 WHERE seq = ?""", 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, parent_id)
          bindLong(parameterIndex++, position_ms)
          bindLong(parameterIndex++, duration_ms)
          bindLong(parameterIndex++, completed)
          bindString(parameterIndex++, chapter_id)
          bindLong(parameterIndex++, chapter_number)
          bindLong(parameterIndex++, changed_at_ms)
          bindLong(parameterIndex++, seq)
        }
    notifyQueries(-1913690103) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Overwrites listen_seconds and bumps generation, so an ack that carries an older generation
   * snapshot deletes nothing.
   */
  public fun updateListen(
    listen_seconds: Long?,
    changed_at_ms: Long,
    seq: Long,
  ): QueryResult<Long> {
    // started_at_ms is not written here, and no method of this class changes it after insertEntry.
    val result = driver.execute(-1806953305, """UPDATE outbox SET listen_seconds = ?, changed_at_ms = ?, generation = generation + 1 WHERE seq = ?""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, listen_seconds)
          bindLong(parameterIndex++, changed_at_ms)
          bindLong(parameterIndex++, seq)
        }
    notifyQueries(-1806953305) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Only refreshes changed_at_ms and bumps generation; the payload columns stay as they are.
   */
  public fun touchEntry(changed_at_ms: Long, seq: Long): QueryResult<Long> {
    // Example: a row at generation 2 is at generation 3 after this call, so an ackIfUnchanged(seq,
    // 2) issued afterwards removes nothing.
    val result = driver.execute(-535886102, """UPDATE outbox SET changed_at_ms = ?, generation = generation + 1 WHERE seq = ?""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, changed_at_ms)
          bindLong(parameterIndex++, seq)
        }
    notifyQueries(-535886102) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Deletes the account's entries whose op is one of [op]; [deleteBySeq] removes a single entry.
   */
  public fun deleteOpsForAccount(account_id: String, op: Collection<String>): QueryResult<Long> {
    // createArguments builds one placeholder per element of op, so the SQL text depends on
    // op.size.
    val opIndexes = createArguments(count = op.size)
    // The SQL text varies with the collection size, so no fixed statement identifier is passed.
    // The bind count is 1 plus op.size: account_id first, then each op in the collection's
    // iteration order.
    val result = driver.execute(null, """DELETE FROM outbox WHERE account_id = ? AND op IN $opIndexes""", 1 + op.size) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          op.forEach { op_ ->
            bindString(parameterIndex++, op_)
          }
        }
    notifyQueries(772429044) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Sets attempted to 1 and adds one to attempts without touching generation. Marking a row before
   * sending therefore keeps the generation snapshot that ackIfUnchanged later compares valid. For
   * example, attempts goes from 0 to 1, then to 2 on a second try.
   */
  public fun markAttempted(seq: Long): QueryResult<Long> {
    val result = driver.execute(-2039150072, """UPDATE outbox SET attempted = 1, attempts = attempts + 1 WHERE seq = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, seq)
        }
    notifyQueries(-2039150072) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Ack deletes ONLY if generation unchanged since the snapshot; an edited op keeps its row.
   */
  public fun ackIfUnchanged(seq: Long, generation: Long): QueryResult<Long> {
    // Example: the snapshot has generation 5. If updatePosition runs before the ack, the row is at
    // 6, the WHERE fails, 0 rows are deleted and the row stays for selectOldest. A result of 1
    // means the row was removed.
    val result = driver.execute(175350796, """DELETE FROM outbox WHERE seq = ? AND generation = ?""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, seq)
          bindLong(parameterIndex++, generation)
        }
    // Listeners are notified even when the generation check matched nothing and no row was
    // deleted.
    notifyQueries(175350796) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Removes the row whatever its generation, unlike ackIfUnchanged.
   */
  public fun deleteBySeq(seq: Long): QueryResult<Long> {
    val result = driver.execute(-1862381050, """DELETE FROM outbox WHERE seq = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, seq)
        }
    notifyQueries(-1862381050) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Deletes every queued entry of the account.
   */
  public fun deleteOutboxForAccount(account_id: String): QueryResult<Long> {
    // Removes the account's rows whatever their op, generation or attempt state. Rows of other
    // accounts stay.
    val result = driver.execute(693141635, """DELETE FROM outbox WHERE account_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
        }
    notifyQueries(693141635) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Holds the bound key values and runs its SELECT on every execution, so re-runs after a
   * notification use the same key.
   */
  private inner class SelectByKeyQuery<out T : Any>(
    public val account_id: String,
    public val op: String,
    public val item_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the "outbox" table name, which every write method emits. Any write to the table
     * therefore notifies this query, whichever account the write touched.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * The SELECT lists all 17 columns explicitly, in the order that the cursor indexes in
     * selectByKey expect. The three binds follow the WHERE placeholders in order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-525111467, """
    |SELECT outbox.seq, outbox.account_id, outbox.op, outbox.item_key, outbox.parent_id, outbox.desired_on, outbox.position_ms, outbox.duration_ms, outbox.completed, outbox.chapter_id, outbox.chapter_number, outbox.started_at_ms, outbox.listen_seconds, outbox.changed_at_ms, outbox.generation, outbox.attempted, outbox.attempts FROM outbox WHERE account_id = ? AND op = ? AND item_key = ?
    """.trimMargin(), mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, op)
      bindString(parameterIndex++, item_key)
    }

    /**
     * Returns a fixed label naming the query, not its argument values.
     */
    override fun toString(): String = "Outbox.sq:selectByKey"
  }

  private inner class SelectOldestQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * ORDER BY seq with LIMIT 1 picks the single row with the lowest seq for the account.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1262331602, """
    |SELECT outbox.seq, outbox.account_id, outbox.op, outbox.item_key, outbox.parent_id, outbox.desired_on, outbox.position_ms, outbox.duration_ms, outbox.completed, outbox.chapter_id, outbox.chapter_number, outbox.started_at_ms, outbox.listen_seconds, outbox.changed_at_ms, outbox.generation, outbox.attempted, outbox.attempts FROM outbox WHERE account_id = ? ORDER BY seq LIMIT 1
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
    }

    override fun toString(): String = "Outbox.sq:selectOldest"
  }

  private inner class SelectOldestExceptQuery<out T : Any>(
    public val account_id: String,
    public val op: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * The placeholder list is rebuilt on each execution from op's current size, and the total bind
     * count is 1 plus that size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val opIndexes = createArguments(count = op.size)
      // Passes no statement identifier because the SQL text changes with the collection size.
      return driver.executeQuery(null,
          """
          |SELECT outbox.seq, outbox.account_id, outbox.op, outbox.item_key, outbox.parent_id, outbox.desired_on, outbox.position_ms, outbox.duration_ms, outbox.completed, outbox.chapter_id, outbox.chapter_number, outbox.started_at_ms, outbox.listen_seconds, outbox.changed_at_ms, outbox.generation, outbox.attempted, outbox.attempts FROM outbox WHERE account_id = ? AND op NOT IN $opIndexes ORDER BY seq LIMIT 1
          """.trimMargin(), mapper, 1 + op.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, account_id)
        op.forEach { op_ ->
          bindString(parameterIndex++, op_)
        }
      }
    }

    override fun toString(): String = "Outbox.sq:selectOldestExcept"
  }

  private inner class SelectAllQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * Same filter as SelectOldestQuery but without LIMIT, so every row of the account comes back
     * in seq order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1505595822, """
    |SELECT outbox.seq, outbox.account_id, outbox.op, outbox.item_key, outbox.parent_id, outbox.desired_on, outbox.position_ms, outbox.duration_ms, outbox.completed, outbox.chapter_id, outbox.chapter_number, outbox.started_at_ms, outbox.listen_seconds, outbox.changed_at_ms, outbox.generation, outbox.attempted, outbox.attempts FROM outbox WHERE account_id = ? ORDER BY seq
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
    }

    override fun toString(): String = "Outbox.sq:selectAll"
  }

  private inner class CountForAccountQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * Listens on the same "outbox" table as the row queries, so an observed count updates after
     * inserts and deletes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1850870652, """SELECT COUNT(*) FROM outbox WHERE account_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
    }

    override fun toString(): String = "Outbox.sq:countForAccount"
  }
}
