/*
 * Stores per-account string settings in the setting table through an SQLDelight driver, keyed by
 * account and key. Reads return Query objects whose private inner classes run their SELECT each
 * time they are executed and attach listeners to the setting table. Every write method runs its
 * statement and then calls notifyQueries for that same table, so those listeners learn that live
 * queries should read again. In each statement the bind order must match the order of its
 * placeholders.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps the single selected column to the value; a key with no row gives a query that returns no
   * rows rather than an error.
   */
  public fun selectSetting(account_id: String, setting_key: String): Query<String> =
      SelectSettingQuery(account_id, setting_key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The settings whose key is at least [from] and below [to], in key order.
   */
  public fun <T : Any> selectSettingRange(
    account_id: String,
    from: String,
    to: String,
    mapper: (setting_key: String, setting_value: String) -> T,
  ): Query<T> = SelectSettingRangeQuery(account_id, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Returns rows as the generated SelectSettingRange type by passing its constructor as the mapper
   * to the generic overload.
   */
  public fun selectSettingRange(
    account_id: String,
    from: String,
    to: String,
  ): Query<SelectSettingRange> = selectSettingRange(account_id, from, to, ::SelectSettingRange)

  /**
   * Upsert: a row with the same account and key is replaced.
   */
  public fun putSetting(
    account_id: String,
    setting_key: String,
    setting_value: String,
  ): QueryResult<Long> {
    // The integer identifies this statement to the driver and is passed again to notifyQueries
    // below; 3 is the placeholder count.
    val result = driver.execute(-286031801,
        """INSERT OR REPLACE INTO setting (account_id, setting_key, setting_value) VALUES (?, ?, ?)""",
        3) {
          // Binding indexes start at 0 and advance in placeholder order: account, key, value.
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, setting_key)
          bindString(parameterIndex++, setting_value)
        }
    // Runs after the write, so listeners on the setting table, such as those of selectSetting and
    // selectSettingRange, read again.
    notifyQueries(-286031801) { emit ->
      emit("setting")
    }
    return result
  }

  public fun deleteSetting(account_id: String, setting_key: String): QueryResult<Long> {
    // Deleting a key that has no row is not an error, and listeners are still notified.
    val result = driver.execute(-302179628,
        """DELETE FROM setting WHERE account_id = ? AND setting_key = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, setting_key)
        }
    notifyQueries(-302179628) { emit ->
      emit("setting")
    }
    return result
  }

  /**
   * Removes every key of one account in a single statement and returns the row count the driver
   * reports.
   */
  public fun deleteSettingsForAccount(account_id: String): QueryResult<Long> {
    val result = driver.execute(768410690, """DELETE FROM setting WHERE account_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
        }
    notifyQueries(768410690) { emit ->
      emit("setting")
    }
    return result
  }

  /**
   * Inner so it can reach the outer driver; its listeners attach to the setting table, which every
   * write here notifies.
   */
  private inner class SelectSettingQuery<out T : Any>(
    public val account_id: String,
    public val setting_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("setting", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("setting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1547281499, """SELECT setting_value FROM setting WHERE account_id = ? AND setting_key = ?""",
        mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, setting_key)
    }

    override fun toString(): String = "Setting.sq:selectSetting"
  }

  private inner class SelectSettingRangeQuery<out T : Any>(
    public val account_id: String,
    public val from: String,
    public val to: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("setting", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("setting", listener = listener)
    }

    /**
     * The bounds are half-open: with from = "a" and to = "b", a key equal to "a" is kept and a key
     * equal to "b" is left out, because the upper test is <.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-499594878, """SELECT setting_key, setting_value FROM setting WHERE account_id = ? AND setting_key >= ? AND setting_key < ? ORDER BY setting_key""",
        mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, from)
      bindString(parameterIndex++, to)
    }

    override fun toString(): String = "Setting.sq:selectSettingRange"
  }
}
