/*
 * Serves as the database entry point: the interface is itself a Transacter for transactions, and
 * eleven properties each hand out one query group. The companion builds an instance from a
 * SqlDriver and exposes the schema and table names.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.talsatix.shared.store.db.shared.newInstance
import com.talsatix.shared.store.db.shared.schema

public interface TalsaTixDatabase : Transacter {
  public val autoDownloadQueries: AutoDownloadQueries

  public val downloadQueries: DownloadQueries

  public val libraryQueries: LibraryQueries

  public val outboxQueries: OutboxQueries

  public val placeVisitQueries: PlaceVisitQueries

  public val rbStationQueries: RbStationQueries

  public val screenResponseQueries: ScreenResponseQueries

  public val seenQueries: SeenQueries

  public val settingQueries: SettingQueries

  public val sourceQueries: SourceQueries

  public val stationTallyQueries: StationTallyQueries

  public companion object {
    /**
     * Computed through the schema extension on each access rather than stored.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = TalsaTixDatabase::class.schema

    /**
     * Operator invoke lets callers write TalsaTixDatabase(driver), passing the driver to
     * newInstance.
     */
    public operator fun invoke(driver: SqlDriver): TalsaTixDatabase =
        TalsaTixDatabase::class.newInstance(driver)

    /**
     * Builds a new list of 18 names in alphabetical order on each call; some, such as position and
     * pin_ref, have no query-group property of their own.
     */
    public fun allTableNames(): List<String> =
        listOf("auto_download_seen",
        "catalog_record",
        "download",
        "evictable_record",
        "library_item",
        "outbox",
        "pin_ref",
        "place_visit",
        "position",
        "position_conflict",
        "rb_listen",
        "rb_station",
        "screen_response",
        "setting",
        "source_cache",
        "source_episode",
        "source_feed",
        "station_tally",)
  }
}
