/*
 * Declares a SQLDelight database that exposes catalogQueries and transaction support from
 * Transacter. Its companion supplies the schema and builds instances from a SqlDriver.
 */
package com.talsatix.shared.catalogdb

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.talsatix.shared.catalogdb.shared.newInstance
import com.talsatix.shared.catalogdb.shared.schema

public interface CatalogDatabase : Transacter {
  public val catalogQueries: CatalogQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = CatalogDatabase::class.schema

    /**
     * The operator invoke lets callers write CatalogDatabase(driver) as if calling a constructor.
     */
    public operator fun invoke(driver: SqlDriver): CatalogDatabase =
        CatalogDatabase::class.newInstance(driver)

    /**
     * Builds a new fixed list of the four table names on each call.
     */
    public fun allTableNames(): List<String> = listOf(
      "catalog_meta",
      "catalog_station",
      "catalog_station_fts",
      "catalog_station_rb"
    )
  }
}
