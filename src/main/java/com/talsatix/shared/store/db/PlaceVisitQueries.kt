/*
 * Runs SQL against the place_visit table through a SQLDelight driver. It reads one row by point,
 * all rows ranked, or a row count, and writes by upsert, age-based prune, trim to a cap, or full
 * clear. Every read is a Query keyed to the "place_visit" table. Every write calls notifyQueries
 * with that same key after executing, so listening queries are told to re-run.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class PlaceVisitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 3, matching the SELECT list order, and each uses !!, so a
   * NULL in any column throws.
   */
  public fun <T : Any> selectPlace(point: String, mapper: (
    point: String,
    visits: Long,
    first_seen_ms: Long,
    last_seen_ms: Long,
  ) -> T): Query<T> = SelectPlaceQuery(point) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectPlace(point: String): Query<Place_visit> = selectPlace(point, ::Place_visit)

  public fun <T : Any> selectPlaces(mapper: (
    point: String,
    visits: Long,
    first_seen_ms: Long,
    last_seen_ms: Long,
  ) -> T): Query<T> = Query(1765560806, arrayOf("place_visit"), driver, "PlaceVisit.sq",
      "selectPlaces",
      "SELECT place_visit.point, place_visit.visits, place_visit.first_seen_ms, place_visit.last_seen_ms FROM place_visit ORDER BY visits DESC, last_seen_ms DESC, point") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectPlaces(): Query<Place_visit> = selectPlaces(::Place_visit)

  public fun countPlaces(): Query<Long> = Query(-112131843, arrayOf("place_visit"), driver,
      "PlaceVisit.sq", "countPlaces", "SELECT COUNT(*) FROM place_visit") { cursor ->
    cursor.getLong(0)!!
  }

  public fun putPlace(
    point: String,
    visits: Long,
    first_seen_ms: Long,
    last_seen_ms: Long,
  ): QueryResult<Long> {
    // The SQL writes all four values exactly as given and adds nothing itself, so the caller
    // supplies the new visit count and times.
    val result = driver.execute(950651830,
        """INSERT OR REPLACE INTO place_visit (point, visits, first_seen_ms, last_seen_ms) VALUES (?, ?, ?, ?)""",
        4) {
          var parameterIndex = 0
          bindString(parameterIndex++, point)
          bindLong(parameterIndex++, visits)
          bindLong(parameterIndex++, first_seen_ms)
          bindLong(parameterIndex++, last_seen_ms)
        }
    notifyQueries(950651830) { emit ->
      emit("place_visit")
    }
    return result
  }

  /**
   * Deletes places last seen before [last_seen_ms].
   */
  public fun prunePlaces(last_seen_ms: Long): QueryResult<Long> {
    // The comparison is strict, so with a cutoff of 1000 a row last seen at 1000 stays and one at
    // 999 is deleted.
    val result = driver.execute(1280110424, """DELETE FROM place_visit WHERE last_seen_ms < ?""",
        1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, last_seen_ms)
        }
    notifyQueries(1280110424) { emit ->
      emit("place_visit")
    }
    return result
  }

  /**
   * Cap the store at [keep] places, evicting the least-frequently-visited first (last-seen as the
   * tie-break).
   */
  public fun trimPlaces(keep: Long): QueryResult<Long> {
    // The inner SELECT keeps the top keep points under the same ranking as selectPlaces, and every
    // other row is deleted. With c, b, a and keep 2, only a goes; with keep 0, every row goes.
    val result = driver.execute(569926668, """
        |DELETE FROM place_visit WHERE point NOT IN (
        |    SELECT point FROM place_visit ORDER BY visits DESC, last_seen_ms DESC, point LIMIT ?
        |)
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, keep)
        }
    notifyQueries(569926668) { emit ->
      emit("place_visit")
    }
    return result
  }

  public fun deletePlaces(): QueryResult<Long> {
    val result = driver.execute(-1035328683, """DELETE FROM place_visit""", 0, null)
    notifyQueries(-1035328683) { emit ->
      emit("place_visit")
    }
    return result
  }

  /**
   * Holds point so that each execution binds it again, and listens on the table key so every write
   * above reaches it.
   */
  private inner class SelectPlaceQuery<out T : Any>(
    public val point: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("place_visit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("place_visit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1744161747, """SELECT place_visit.point, place_visit.visits, place_visit.first_seen_ms, place_visit.last_seen_ms FROM place_visit WHERE point = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, point)
    }

    override fun toString(): String = "PlaceVisit.sq:selectPlace"
  }
}
