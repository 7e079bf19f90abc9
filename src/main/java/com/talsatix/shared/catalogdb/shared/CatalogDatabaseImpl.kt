/*
 * Defines the SQLDelight database for a station catalog. CatalogDatabaseImpl runs transactions
 * over a SqlDriver and builds CatalogQueries on that same driver. Its Schema, at version 1,
 * creates three tables, three indexes and an FTS4 virtual table. The KClass extensions at the end
 * return the schema and new instances. Schema.create has to run on an empty database before any
 * queries are used.
 */
package com.talsatix.shared.catalogdb.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.talsatix.shared.catalogdb.CatalogDatabase
import com.talsatix.shared.catalogdb.CatalogQueries
import kotlin.reflect.KClass

internal class CatalogDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), CatalogDatabase {
  override val catalogQueries: CatalogQueries = CatalogQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Because num is INTEGER PRIMARY KEY, it aliases SQLite's rowid, while id is a separate
      // unique text key.
      driver.execute(null, """
          |CREATE TABLE catalog_station (
          |    num INTEGER PRIMARY KEY,
          |    id TEXT NOT NULL UNIQUE,
          |    slug TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    stream_url TEXT NOT NULL,
          |    logo TEXT,
          |    logo_v TEXT,
          |    genre TEXT,
          |    country TEXT,
          |    cc TEXT,
          |    language TEXT,
          |    state TEXT,
          |    city TEXT,
          |    call_sign TEXT,
          |    frequency TEXT,
          |    lat REAL,
          |    lon REAL,
          |    bitrate INTEGER,
          |    codec TEXT,
          |    listeners INTEGER NOT NULL DEFAULT 0,
          |    rec_opt_out INTEGER NOT NULL DEFAULT 0,
          |    v INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Each rb_uuid maps to one station_id, and several uuids may share the same station.
      driver.execute(null, """
          |CREATE TABLE catalog_station_rb (
          |    rb_uuid TEXT NOT NULL PRIMARY KEY,
          |    station_id TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Holds key/value text pairs, with at most one row per key.
      driver.execute(null, """
          |CREATE TABLE catalog_meta (
          |    k TEXT NOT NULL PRIMARY KEY,
          |    v TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX catalog_station_geo ON catalog_station(lat, lon)", 0)
      // The DESC on listeners lets a lookup by cc read its stations already ordered from most to
      // fewest listeners.
      driver.execute(null, "CREATE INDEX catalog_station_cc ON catalog_station(cc, listeners DESC)",
          0)
      driver.execute(null,
          "CREATE INDEX catalog_station_rb_station ON catalog_station_rb(station_id)", 0)
      // This is a full-text table with the single column q, and nothing in this schema ties its
      // rows to catalog_station.
      driver.execute(null,
          "CREATE VIRTUAL TABLE catalog_station_fts USING fts4(q, tokenize=simple)", 0)
      return QueryResult.Unit
    }

    // This ignores both versions and the callbacks, so any version change leaves the existing
    // tables untouched.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

public val KClass<CatalogDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = CatalogDatabaseImpl.Schema

public fun KClass<CatalogDatabase>.newInstance(driver: SqlDriver): CatalogDatabase =
    CatalogDatabaseImpl(driver)
