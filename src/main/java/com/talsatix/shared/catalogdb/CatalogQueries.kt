/*
 * Gives typed read queries and write statements over a station catalog held in four tables. The
 * tables are a key/value meta table, a station table, a table linking rb_uuid values to station
 * ids, and a full-text table whose docid is the station's num. Each read is a Query whose execute
 * binds its parameters and runs fixed SQL, and whose listeners are registered on the tables that
 * SQL reads. Each write runs through driver.execute and then calls notifyQueries for the table it
 * changed, so live queries on that table re-run. Every station read returns the same 22 columns in
 * the same order, so one mapper shape serves them all, and each no-mapper overload passes
 * ::Catalog_station. No statement here updates the full-text or rb rows when a station changes, so
 * callers keep them in step with ftsPut/ftsDelete and putRb/deleteRbOf.
 */
package com.talsatix.shared.catalogdb

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * All statements share the one driver handed to TransacterImpl. TransacterImpl also supplies
 * transaction { }, which lets a multi-step change such as upsertStation, numOf and ftsPut be
 * applied together.
 */
public class CatalogQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The query yields the v stored under key k and re-runs after metaPut, because it listens on
   * catalog_meta. executeAsOneOrNull gives null for a missing key, while executeAsOne fails on
   * one. The !! turns a NULL v into a NullPointerException.
   */
  public fun metaGet(k: String): Query<String> = MetaGetQuery(k) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The first Query argument is the statement identifier, which the driver can use to reuse a
   * prepared statement. The SQL has no WHERE, ORDER BY or LIMIT, so it returns every meta pair in
   * whatever order SQLite yields them.
   */
  public fun <T : Any> metaAll(mapper: (k: String, v: String) -> T): Query<T> = Query(1_007_453_947,
      arrayOf("catalog_meta"), driver, "Catalog.sq", "metaAll",
      "SELECT k, v FROM catalog_meta") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * This overload uses the same SELECT and builds a Catalog_meta from each (k, v) pair.
   */
  public fun metaAll(): Query<Catalog_meta> = metaAll(::Catalog_meta)

  /**
   * The result is the num of the station with this id, and search joins full-text rows on that
   * value (f.docid = s.num). Read it after upsertStation to get the docid for ftsPut, and before
   * deleteStationById to get the docid for ftsDelete. Once the row is gone, the query finds
   * nothing.
   */
  public fun numOf(id: String): Query<Long> = NumOfQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * COUNT(*) always returns exactly one row, even on an empty table, so executeAsOne cannot fail
   * here. On an empty table the count is 0.
   */
  public fun rowCount(): Query<Long> = Query(1_635_081_622, arrayOf("catalog_station"),
      driver, "Catalog.sq", "rowCount", "SELECT COUNT(*) FROM catalog_station") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns each station's id and v for the whole table, with no limit or order. This suits
   * comparing the stored versions against an incoming list.
   */
  public fun <T : Any> idVersions(mapper: (id: String, v: Long) -> T): Query<T> = Query(-1_952_729_385,
      arrayOf("catalog_station"), driver, "Catalog.sq", "idVersions",
      "SELECT id, v FROM catalog_station") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * This overload uses the same SELECT and wraps each pair in IdVersions.
   */
  public fun idVersions(): Query<IdVersions> = idVersions(::IdVersions)

  /**
   * Cursor indices 0 to 21 follow the SELECT column order exactly. Columns 0 to 4 and 19 to 21 are
   * read with !!, so a NULL in any of them throws instead of reaching the mapper. The other
   * columns pass through as nullable values, with getDouble for lat/lon and getLong for bitrate.
   */
  public fun <T : Any> stationById(id: String, mapper: (
    num: Long,
    id: String,
    slug: String,
    name: String,
    stream_url: String,
    logo: String?,
    logo_v: String?,
    genre: String?,
    country: String?,
    cc: String?,
    language: String?,
    state: String?,
    city: String?,
    call_sign: String?,
    frequency: String?,
    lat: Double?,
    lon: Double?,
    bitrate: Long?,
    codec: String?,
    listeners: Long,
    rec_opt_out: Long,
    v: Long,
  ) -> T): Query<T> = StationByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getDouble(15),
      cursor.getDouble(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * This overload builds Catalog_station from the 22 columns, taking the first station whose id
   * matches.
   */
  public fun stationById(id: String): Query<Catalog_station> = stationById(id, ::Catalog_station)

  /**
   * Finds a station through its catalog_station_rb link. The query listens on both catalog_station
   * and catalog_station_rb, so either upsertStation or putRb causes it to re-run. An rb_uuid with
   * no link, or one linked to a missing station id, yields no rows.
   */
  public fun <T : Any> stationByRb(rb_uuid: String, mapper: (
    num: Long,
    id: String,
    slug: String,
    name: String,
    stream_url: String,
    logo: String?,
    logo_v: String?,
    genre: String?,
    country: String?,
    cc: String?,
    language: String?,
    state: String?,
    city: String?,
    call_sign: String?,
    frequency: String?,
    lat: Double?,
    lon: Double?,
    bitrate: Long?,
    codec: String?,
    listeners: Long,
    rec_opt_out: Long,
    v: Long,
  ) -> T): Query<T> = StationByRbQuery(rb_uuid) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getDouble(15),
      cursor.getDouble(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * This overload uses the same join and builds Catalog_station.
   */
  public fun stationByRb(rb_uuid: String): Query<Catalog_station> = stationByRb(rb_uuid, ::Catalog_station)

  /**
   * value is bound as LIMIT and value_ as OFFSET. For example, with a page size of 20, value = 20
   * and value_ = 40 return rows 41 to 60, ordered by listeners descending and then name. A null cc
   * selects stations whose cc is NULL.
   */
  public fun <T : Any> byCountry(
    cc: String?,
    value: Long,
    value_: Long,
    mapper: (
      num: Long,
      id: String,
      slug: String,
      name: String,
      stream_url: String,
      logo: String?,
      logo_v: String?,
      genre: String?,
      country: String?,
      cc: String?,
      language: String?,
      state: String?,
      city: String?,
      call_sign: String?,
      frequency: String?,
      lat: Double?,
      lon: Double?,
      bitrate: Long?,
      codec: String?,
      listeners: Long,
      rec_opt_out: Long,
      v: Long,
    ) -> T,
  ): Query<T> = ByCountryQuery(cc, value, value_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getDouble(15),
      cursor.getDouble(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * The parameter names here shift by one: value_ is the limit and value__ is the offset.
   */
  public fun byCountry(
    cc: String?,
    value_: Long,
    value__: Long,
  ): Query<Catalog_station> = byCountry(cc, value_, value__, ::Catalog_station)

  /**
   * value is a raw LIKE pattern with backslash as the escape character. The caller supplies the
   * wildcards, for example "%jazz%", and escapes any literal % or _ as \% or \_. value_ is the row
   * limit, and matches are ordered by listeners descending and then name.
   */
  public fun <T : Any> byGenreLike(
    value: String,
    value_: Long,
    mapper: (
      num: Long,
      id: String,
      slug: String,
      name: String,
      stream_url: String,
      logo: String?,
      logo_v: String?,
      genre: String?,
      country: String?,
      cc: String?,
      language: String?,
      state: String?,
      city: String?,
      call_sign: String?,
      frequency: String?,
      lat: Double?,
      lon: Double?,
      bitrate: Long?,
      codec: String?,
      listeners: Long,
      rec_opt_out: Long,
      v: Long,
    ) -> T,
  ): Query<T> = ByGenreLikeQuery(value, value_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getDouble(15),
      cursor.getDouble(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * value_ is the LIKE pattern and value__ is the limit.
   */
  public fun byGenreLike(value_: String, value__: Long): Query<Catalog_station> = byGenreLike(value_,
      value__, ::Catalog_station)

  /**
   * BETWEEN includes both ends. For example, minLat 40, maxLat 41, minLon -74 and maxLon -73 keep
   * a station at exactly (40.0, -73.0). A null bound makes the comparison NULL, which yields no
   * rows. Stations with NULL lat or lon never match. With no ORDER BY, which rows survive the
   * LIMIT is not fixed.
   */
  public fun <T : Any> inBox(
    minLat: Double?,
    maxLat: Double?,
    minLon: Double?,
    maxLon: Double?,
    limit: Long,
    mapper: (
      num: Long,
      id: String,
      slug: String,
      name: String,
      stream_url: String,
      logo: String?,
      logo_v: String?,
      genre: String?,
      country: String?,
      cc: String?,
      language: String?,
      state: String?,
      city: String?,
      call_sign: String?,
      frequency: String?,
      lat: Double?,
      lon: Double?,
      bitrate: Long?,
      codec: String?,
      listeners: Long,
      rec_opt_out: Long,
      v: Long,
    ) -> T,
  ): Query<T> = InBoxQuery(minLat, maxLat, minLon, maxLon, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getDouble(15),
      cursor.getDouble(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * This overload uses the same box query and builds Catalog_station.
   */
  public fun inBox(
    minLat: Double?,
    maxLat: Double?,
    minLon: Double?,
    maxLon: Double?,
    limit: Long,
  ): Query<Catalog_station> = inBox(minLat, maxLat, minLon, maxLon, limit, ::Catalog_station)

  /**
   * This variant handles a box whose longitude range wraps across ±180, where minLon is greater
   * than maxLon. For example, with minLon 170 and maxLon -170, lon 175 matches through lon >= 170
   * and lon -175 matches through lon <= -170, but lon 0 matches neither. Latitude is still
   * filtered with an inclusive BETWEEN.
   */
  public fun <T : Any> inBoxWrapped(
    minLat: Double?,
    maxLat: Double?,
    minLon: Double?,
    maxLon: Double?,
    limit: Long,
    mapper: (
      num: Long,
      id: String,
      slug: String,
      name: String,
      stream_url: String,
      logo: String?,
      logo_v: String?,
      genre: String?,
      country: String?,
      cc: String?,
      language: String?,
      state: String?,
      city: String?,
      call_sign: String?,
      frequency: String?,
      lat: Double?,
      lon: Double?,
      bitrate: Long?,
      codec: String?,
      listeners: Long,
      rec_opt_out: Long,
      v: Long,
    ) -> T,
  ): Query<T> = InBoxWrappedQuery(minLat, maxLat, minLon, maxLon, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getDouble(15),
      cursor.getDouble(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * This overload uses the same wrapped-box query and builds Catalog_station.
   */
  public fun inBoxWrapped(
    minLat: Double?,
    maxLat: Double?,
    minLon: Double?,
    maxLon: Double?,
    limit: Long,
  ): Query<Catalog_station> = inBoxWrapped(minLat, maxLat, minLon, maxLon, limit, ::Catalog_station)

  /**
   * match is passed to the full-text MATCH operator unchanged, so its query syntax applies and a
   * malformed expression makes SQLite report an error when the query runs. A station without a
   * full-text row whose docid equals its num never appears in the results. Results are ordered by
   * listeners descending and then name, and are capped at limit.
   */
  public fun <T : Any> search(
    match: String,
    limit: Long,
    mapper: (
      num: Long,
      id: String,
      slug: String,
      name: String,
      stream_url: String,
      logo: String?,
      logo_v: String?,
      genre: String?,
      country: String?,
      cc: String?,
      language: String?,
      state: String?,
      city: String?,
      call_sign: String?,
      frequency: String?,
      lat: Double?,
      lon: Double?,
      bitrate: Long?,
      codec: String?,
      listeners: Long,
      rec_opt_out: Long,
      v: Long,
    ) -> T,
  ): Query<T> = SearchQuery(match, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getDouble(15),
      cursor.getDouble(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * This overload uses the same full-text query and builds Catalog_station.
   */
  public fun search(match: String, limit: Long): Query<Catalog_station> = search(match, limit,
      ::Catalog_station)

  /**
   * Comparing this count with rowCount shows whether every station has a full-text row. It only
   * listens on catalog_station_fts, so it re-runs after ftsPut and ftsDelete.
   */
  public fun ftsCount(): Query<Long> = Query(-2_070_738_709, arrayOf("catalog_station_fts"),
      driver, "Catalog.sq", "ftsCount", "SELECT COUNT(*) FROM catalog_station_fts") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the rb_uuid values linked to a station, capped at five. There is no ORDER BY, so for a
   * station with more than five links, which five come back is not fixed.
   */
  public fun rbOfStation(station_id: String): Query<String> = RbOfStationQuery(station_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE deletes any row that conflicts on a unique key before inserting, so writing
   * an existing k overwrites its v. The returned QueryResult carries the driver's count of
   * affected rows.
   */
  public fun metaPut(k: String, v: String): QueryResult<Long> {
    val result = driver.execute(1_007_468_649, """
        |INSERT OR REPLACE INTO catalog_meta(k, v) VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, k)
          bindString(1, v)
        }
    // Notifying after the write is what makes live metaGet and metaAll queries re-run. Without
    // this call they would keep showing the old value.
    notifyQueries(1_007_468_649) { emit ->
      emit("catalog_meta")
    }
    return result
  }

  /**
   * The num column is filled by a subquery that returns the existing row's num for this id.
   * Because of that, replacing a station keeps its num, and with it the full-text docid that
   * search joins on. For a new id the subquery yields NULL, and the table's own definition decides
   * what num becomes. INSERT OR REPLACE drops any row that conflicts on a unique key before
   * inserting the new one.
   */
  public fun upsertStation(
    id: String,
    slug: String,
    name: String,
    stream_url: String,
    logo: String?,
    logo_v: String?,
    genre: String?,
    country: String?,
    cc: String?,
    language: String?,
    state: String?,
    city: String?,
    call_sign: String?,
    frequency: String?,
    lat: Double?,
    lon: Double?,
    bitrate: Long?,
    codec: String?,
    listeners: Long,
    rec_opt_out: Long,
    v: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_444_036_764, """
        |INSERT OR REPLACE INTO catalog_station(
        |    num, id, slug, name, stream_url, logo, logo_v, genre, country, cc, language, state, city, call_sign, frequency,
        |    lat, lon, bitrate, codec, listeners, rec_opt_out, v
        |) VALUES (
        |    (SELECT num FROM catalog_station WHERE id = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 22) {
          // id is bound twice: index 0 feeds the num subquery and index 1 is the id column. From
          // here on, parameter index i lines up with column i of the column list, for example
          // index 15 with lat.
          bindString(0, id)
          bindString(1, id)
          bindString(2, slug)
          bindString(3, name)
          bindString(4, stream_url)
          bindString(5, logo)
          bindString(6, logo_v)
          bindString(7, genre)
          bindString(8, country)
          bindString(9, cc)
          bindString(10, language)
          bindString(11, state)
          bindString(12, city)
          bindString(13, call_sign)
          bindString(14, frequency)
          bindDouble(15, lat)
          bindDouble(16, lon)
          bindLong(17, bitrate)
          bindString(18, codec)
          bindLong(19, listeners)
          bindLong(20, rec_opt_out)
          bindLong(21, v)
        }
    // Only catalog_station is notified. search and stationByRb still re-run because they also
    // listen on this table, but the full-text and rb rows themselves are left as they were.
    notifyQueries(-1_444_036_764) { emit ->
      emit("catalog_station")
    }
    return result
  }

  /**
   * Removes only the station row. Its full-text row and rb links stay behind unless the caller
   * also runs ftsDelete and deleteRbOf. Because ftsDelete needs the num, read numOf before this
   * delete, since afterwards it returns nothing.
   */
  public fun deleteStationById(id: String): QueryResult<Long> {
    val result = driver.execute(1_554_541_402, """DELETE FROM catalog_station WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_554_541_402) { emit ->
      emit("catalog_station")
    }
    return result
  }

  /**
   * Removes every rb link for the station. Calling this before putRb replaces a station's whole
   * set of links, rather than adding to the old ones.
   */
  public fun deleteRbOf(station_id: String): QueryResult<Long> {
    val result = driver.execute(1_248_103_027,
        """DELETE FROM catalog_station_rb WHERE station_id = ?""", 1) {
          bindString(0, station_id)
        }
    notifyQueries(1_248_103_027) { emit ->
      emit("catalog_station_rb")
    }
    return result
  }

  /**
   * Links rb_uuid to station_id. OR REPLACE means a row that conflicts on a unique key is removed
   * first, so re-linking does not fail with a constraint error.
   */
  public fun putRb(rb_uuid: String, station_id: String): QueryResult<Long> {
    val result = driver.execute(-1_032_575_234, """
        |INSERT OR REPLACE INTO catalog_station_rb(rb_uuid, station_id) VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, rb_uuid)
          bindString(1, station_id)
        }
    notifyQueries(-1_032_575_234) { emit ->
      emit("catalog_station_rb")
    }
    return result
  }

  /**
   * docid should be the station's num from numOf, otherwise search's join on s.num = f.docid
   * misses the station. q is the text indexed for MATCH and may be bound as NULL. OR REPLACE lets
   * the same docid be rewritten when the station changes.
   */
  public fun ftsPut(docid: Long, q: String?): QueryResult<Long> {
    val result = driver.execute(2_062_660_075, """
        |INSERT OR REPLACE INTO catalog_station_fts(docid, q) VALUES (?, ?)
        """.trimMargin(), 2) {
          bindLong(0, docid)
          bindString(1, q)
        }
    notifyQueries(2_062_660_075) { emit ->
      emit("catalog_station_fts")
    }
    return result
  }

  /**
   * Deletes the full-text row for one docid. It notifies catalog_station_fts, so live search and
   * ftsCount queries re-run.
   */
  public fun ftsDelete(docid: Long): QueryResult<Long> {
    val result = driver.execute(250_726_735, """DELETE FROM catalog_station_fts WHERE docid = ?""",
        1) {
          bindLong(0, docid)
        }
    notifyQueries(250_726_735) { emit ->
      emit("catalog_station_fts")
    }
    return result
  }

  /**
   * Holds k for re-execution. Listeners are added to the driver under the table name, and that is
   * how notifyQueries("catalog_meta") reaches this query.
   */
  private inner class MetaGetQuery<out T : Any>(
    public val k: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_meta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_meta", listener = listener)
    }

    /**
     * The mapper passed to execute is the cursor-walking function that Query uses for
     * executeAsList and similar calls. It is a different function from the per-row mapper given to
     * the constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_007_459_504, """SELECT v FROM catalog_meta WHERE k = ?""", mapper, 1) {
      bindString(0, k)
    }

    override fun toString(): String = "Catalog.sq:metaGet"
  }

  /**
   * Backs numOf and listens on catalog_station, so any upsert or delete of a station causes it to
   * re-run.
   */
  private inner class NumOfQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_034_429_092, """SELECT num FROM catalog_station WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Catalog.sq:numOf"
  }

  /**
   * Backs stationById, binding id at index 0 into a WHERE on id. There is no LIMIT, so if several
   * rows matched, executeAsOne would fail.
   */
  private inner class StationByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_882_569_403,
        """
        |SELECT catalog_station.num, catalog_station.id, catalog_station.slug, catalog_station.name, catalog_station.stream_url, catalog_station.logo, catalog_station.logo_v, catalog_station.genre, catalog_station.country, catalog_station.cc, catalog_station.language, catalog_station.state, catalog_station.city, catalog_station.call_sign, catalog_station.frequency, catalog_station.lat, catalog_station.lon, catalog_station.bitrate, catalog_station.codec, catalog_station.listeners, catalog_station.rec_opt_out, catalog_station.v FROM catalog_station WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Catalog.sq:stationById"
  }

  /**
   * Backs stationByRb and registers on both joined tables, so a change to either one triggers it.
   */
  private inner class StationByRbQuery<out T : Any>(
    public val rb_uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station", "catalog_station_rb", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station", "catalog_station_rb", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_882_569_126,
        """
        |SELECT s.num, s.id, s.slug, s.name, s.stream_url, s.logo, s.logo_v, s.genre, s.country, s.cc, s.language, s.state, s.city, s.call_sign, s.frequency, s.lat, s.lon, s.bitrate, s.codec, s.listeners, s.rec_opt_out, s.v FROM catalog_station s JOIN catalog_station_rb r ON r.station_id = s.id WHERE r.rb_uuid = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, rb_uuid)
    }

    override fun toString(): String = "Catalog.sq:stationByRb"
  }

  /**
   * Backs byCountry. The statement identifier is null because the SQL text changes with cc, and
   * with no identifier the statement is not cached under one key.
   */
  private inner class ByCountryQuery<out T : Any>(
    public val cc: String?,
    public val value: Long,
    public val value_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station", listener = listener)
    }

    /**
     * The operator switches to IS when cc is null, because cc = NULL is never true in SQL, while
     * cc IS NULL matches rows whose cc is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT catalog_station.num, catalog_station.id, catalog_station.slug, catalog_station.name, catalog_station.stream_url, catalog_station.logo, catalog_station.logo_v, catalog_station.genre, catalog_station.country, catalog_station.cc, catalog_station.language, catalog_station.state, catalog_station.city, catalog_station.call_sign, catalog_station.frequency, catalog_station.lat, catalog_station.lon, catalog_station.bitrate, catalog_station.codec, catalog_station.listeners, catalog_station.rec_opt_out, catalog_station.v FROM catalog_station WHERE cc ${ if (cc == null) "IS" else "=" } ? ORDER BY listeners DESC, name LIMIT ? OFFSET ?""",
        mapper, 3) {
      // When cc is null this binds NULL, which pairs with the IS chosen above.
      bindString(0, cc)
      bindLong(1, value)
      bindLong(2, value_)
    }

    override fun toString(): String = "Catalog.sq:byCountry"
  }

  /**
   * Backs byGenreLike. Both of its parameters are bound in order: the pattern, then the limit.
   */
  private inner class ByGenreLikeQuery<out T : Any>(
    public val value: String,
    public val value_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station", listener = listener)
    }

    /**
     * Inside the Kotlin triple-quoted string, '\' reaches SQLite as a single backslash, which
     * becomes the LIKE escape character.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_510_467_394,
        """SELECT catalog_station.num, catalog_station.id, catalog_station.slug, catalog_station.name, catalog_station.stream_url, catalog_station.logo, catalog_station.logo_v, catalog_station.genre, catalog_station.country, catalog_station.cc, catalog_station.language, catalog_station.state, catalog_station.city, catalog_station.call_sign, catalog_station.frequency, catalog_station.lat, catalog_station.lon, catalog_station.bitrate, catalog_station.codec, catalog_station.listeners, catalog_station.rec_opt_out, catalog_station.v FROM catalog_station WHERE genre LIKE ? ESCAPE '\' ORDER BY listeners DESC, name LIMIT ?""",
        mapper, 2) {
      bindString(0, value)
      bindLong(1, value_)
    }

    override fun toString(): String = "Catalog.sq:byGenreLike"
  }

  /**
   * Backs inBox and binds the four bounds in the order minLat, maxLat, minLon, maxLon, followed by
   * the limit.
   */
  private inner class InBoxQuery<out T : Any>(
    public val minLat: Double?,
    public val maxLat: Double?,
    public val minLon: Double?,
    public val maxLon: Double?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_039_295_547,
        """
        |SELECT catalog_station.num, catalog_station.id, catalog_station.slug, catalog_station.name, catalog_station.stream_url, catalog_station.logo, catalog_station.logo_v, catalog_station.genre, catalog_station.country, catalog_station.cc, catalog_station.language, catalog_station.state, catalog_station.city, catalog_station.call_sign, catalog_station.frequency, catalog_station.lat, catalog_station.lon, catalog_station.bitrate, catalog_station.codec, catalog_station.listeners, catalog_station.rec_opt_out, catalog_station.v FROM catalog_station
        |WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?
        |LIMIT ?
        """.trimMargin(), mapper, 5) {
      bindDouble(0, minLat)
      bindDouble(1, maxLat)
      bindDouble(2, minLon)
      bindDouble(3, maxLon)
      bindLong(4, limit)
    }

    override fun toString(): String = "Catalog.sq:inBox"
  }

  /**
   * Backs inBoxWrapped and binds parameters in the same order as InBoxQuery. Only the longitude
   * test differs, using an OR in place of BETWEEN.
   */
  private inner class InBoxWrappedQuery<out T : Any>(
    public val minLat: Double?,
    public val maxLat: Double?,
    public val minLon: Double?,
    public val maxLon: Double?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_310_173_440,
        """
        |SELECT catalog_station.num, catalog_station.id, catalog_station.slug, catalog_station.name, catalog_station.stream_url, catalog_station.logo, catalog_station.logo_v, catalog_station.genre, catalog_station.country, catalog_station.cc, catalog_station.language, catalog_station.state, catalog_station.city, catalog_station.call_sign, catalog_station.frequency, catalog_station.lat, catalog_station.lon, catalog_station.bitrate, catalog_station.codec, catalog_station.listeners, catalog_station.rec_opt_out, catalog_station.v FROM catalog_station
        |WHERE lat BETWEEN ? AND ? AND (lon >= ? OR lon <= ?)
        |LIMIT ?
        """.trimMargin(), mapper, 5) {
      bindDouble(0, minLat)
      bindDouble(1, maxLat)
      bindDouble(2, minLon)
      bindDouble(3, maxLon)
      bindLong(4, limit)
    }

    override fun toString(): String = "Catalog.sq:inBoxWrapped"
  }

  /**
   * Backs search and listens on both the station and full-text tables, because its rows come from
   * joining the two.
   */
  private inner class SearchQuery<out T : Any>(
    public val match: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station", "catalog_station_fts", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station", "catalog_station_fts", listener = listener)
    }

    /**
     * The join runs from the full-text table to catalog_station on s.num = f.docid. A full-text
     * row whose docid matches no station's num is dropped from the results.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_874_485_207,
        """
        |SELECT s.num, s.id, s.slug, s.name, s.stream_url, s.logo, s.logo_v, s.genre, s.country, s.cc, s.language, s.state, s.city, s.call_sign, s.frequency, s.lat, s.lon, s.bitrate, s.codec, s.listeners, s.rec_opt_out, s.v FROM catalog_station_fts f JOIN catalog_station s ON s.num = f.docid
        |WHERE catalog_station_fts MATCH ?
        |ORDER BY s.listeners DESC, s.name
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, match)
      bindLong(1, limit)
    }

    override fun toString(): String = "Catalog.sq:search"
  }

  /**
   * Backs rbOfStation and listens only on catalog_station_rb, so putRb and deleteRbOf cause it to
   * re-run.
   */
  private inner class RbOfStationQuery<out T : Any>(
    public val station_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_station_rb", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_station_rb", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(783_929_644,
        """SELECT rb_uuid FROM catalog_station_rb WHERE station_id = ? LIMIT 5""", mapper, 1) {
      bindString(0, station_id)
    }

    override fun toString(): String = "Catalog.sq:rbOfStation"
  }
}
