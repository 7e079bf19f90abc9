/*
 * Defines a database over one SqlDriver, plus the schema it needs. The class hands that driver to
 * every query group and gets transaction handling from TransacterImpl. The nested Schema object
 * either builds version 10 of the schema from scratch (create) or upgrades an older database one
 * version at a time (migrate and migrateInternal). Create holds the final form of every table,
 * view and index. The migration blocks hold the deltas between versions. A schema change has to go
 * into both places and raise the version, or fresh and upgraded installs will end with different
 * tables.
 */
package com.talsatix.shared.store.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.talsatix.shared.store.db.AutoDownloadQueries
import com.talsatix.shared.store.db.DownloadQueries
import com.talsatix.shared.store.db.LibraryQueries
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.db.OutboxQueries
import com.talsatix.shared.store.db.PlaceVisitQueries
import com.talsatix.shared.store.db.RbStationQueries
import com.talsatix.shared.store.db.ScreenResponseQueries
import com.talsatix.shared.store.db.SeenQueries
import com.talsatix.shared.store.db.SettingQueries
import com.talsatix.shared.store.db.SourceQueries
import com.talsatix.shared.store.db.StationTallyQueries

/**
 * Takes one driver and builds all query groups from it at construction, so nothing here is lazy.
 * It inherits transaction support from TransacterImpl, which lets work from several query groups
 * be grouped under one transaction opened on this object.
 */
internal class TalsaTixDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), TalsaTixDatabase {
  /**
   * All eleven query groups are plain vals created in declaration order, and each receives the
   * same driver passed to the constructor. Statements issued through any of them, and transactions
   * opened through this object, all go to that one driver.
   */
  public override val autoDownloadQueries: AutoDownloadQueries = AutoDownloadQueries(driver)

  public override val downloadQueries: DownloadQueries = DownloadQueries(driver)

  public override val libraryQueries: LibraryQueries = LibraryQueries(driver)

  public override val outboxQueries: OutboxQueries = OutboxQueries(driver)

  public override val placeVisitQueries: PlaceVisitQueries = PlaceVisitQueries(driver)

  public override val rbStationQueries: RbStationQueries = RbStationQueries(driver)

  public override val screenResponseQueries: ScreenResponseQueries = ScreenResponseQueries(driver)

  public override val seenQueries: SeenQueries = SeenQueries(driver)

  public override val settingQueries: SettingQueries = SettingQueries(driver)

  public override val sourceQueries: SourceQueries = SourceQueries(driver)

  public override val stationTallyQueries: StationTallyQueries = StationTallyQueries(driver)

  /**
   * Holds the schema version, the full create script and the stepwise upgrade path. Create is for
   * an empty database and migrate is for one stamped with an older version; nothing here checks
   * which case applies.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // The highest upgrade step in migrateInternal is the one guarded by oldVersion <= 9, which
    // takes a database to 10. Raising this number therefore needs a matching new block there and
    // the same change in create.
    public override val version: Long
      get() = 10

    // Runs every CREATE statement in sequence with a null identifier and zero bound parameters, so
    // nothing is cached or bound. None of the statements uses IF NOT EXISTS, so calling this on a
    // database that already has these tables fails at the first statement.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE auto_download_seen (
          |    account_id TEXT NOT NULL,
          |    item_id TEXT NOT NULL,
          |    podcast_id TEXT NOT NULL,
          |    seen_at_ms INTEGER NOT NULL,
          |    PRIMARY KEY (account_id, item_id)
          |)
          """.trimMargin(), 0)
      // The download row is keyed per account and item. Failure, bytes_done and origin get
      // defaults, so an insert may omit them. Chapter_number and bytes_total stay NULL when
      // unknown.
      driver.execute(null, """
          |CREATE TABLE download (
          |    account_id TEXT NOT NULL,
          |    item_id TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    parent_id TEXT NOT NULL,
          |    chapter_number INTEGER,
          |    descriptor TEXT NOT NULL,
          |    state TEXT NOT NULL,
          |    failure TEXT NOT NULL DEFAULT 'NONE',
          |    bytes_done INTEGER NOT NULL DEFAULT 0,
          |    bytes_total INTEGER,
          |    added_at_ms INTEGER NOT NULL,
          |    changed_at_ms INTEGER NOT NULL,
          |    origin TEXT NOT NULL DEFAULT 'MANUAL',
          |    PRIMARY KEY (account_id, item_id)
          |)
          """.trimMargin(), 0)
      // List is part of the primary key, so the same record can sit in several lists for one
      // account. Descriptor and slug are nullable because older rows gained them by ALTER.
      driver.execute(null, """
          |CREATE TABLE library_item (
          |    account_id TEXT NOT NULL,
          |    list TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    record_id TEXT NOT NULL,
          |    added_at_ms INTEGER NOT NULL,
          |    descriptor TEXT,
          |    slug TEXT,
          |    PRIMARY KEY (account_id, list, kind, record_id)
          |)
          """.trimMargin(), 0)
      // Holds at most one playback position per account, kind and record. Server_changed_at_ms is
      // nullable, so a position may exist with no server timestamp.
      driver.execute(null, """
          |CREATE TABLE position (
          |    account_id TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    record_id TEXT NOT NULL,
          |    parent_id TEXT,
          |    chapter_id TEXT,
          |    chapter_number INTEGER,
          |    position_ms INTEGER NOT NULL,
          |    duration_ms INTEGER,
          |    completed INTEGER NOT NULL,
          |    changed_at_ms INTEGER NOT NULL,
          |    server_changed_at_ms INTEGER,
          |    PRIMARY KEY (account_id, kind, record_id)
          |)
          """.trimMargin(), 0)
      // Shares the key of position, so each record has at most one stored server-side conflict.
      // Server_completed defaults to 0 to match the column added later by ALTER.
      driver.execute(null, """
          |CREATE TABLE position_conflict (
          |    account_id TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    record_id TEXT NOT NULL,
          |    server_position_ms INTEGER NOT NULL,
          |    server_changed_at_ms INTEGER NOT NULL,
          |    server_chapter_id TEXT,
          |    server_chapter_number INTEGER,
          |    server_completed INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (account_id, kind, record_id)
          |)
          """.trimMargin(), 0)
      // Seq uses AUTOINCREMENT, so SQLite never reuses a number after rows are deleted, and
      // ordering by seq follows insertion order. The UNIQUE triple allows one row per account, op
      // and item key. A second insert for the same triple hits that constraint unless the insert
      // statement resolves the conflict itself.
      driver.execute(null, """
          |CREATE TABLE outbox (
          |    seq INTEGER PRIMARY KEY AUTOINCREMENT,
          |    account_id TEXT NOT NULL,
          |    op TEXT NOT NULL,
          |    item_key TEXT NOT NULL,
          |    parent_id TEXT,
          |    desired_on INTEGER,
          |    position_ms INTEGER,
          |    duration_ms INTEGER,
          |    completed INTEGER,
          |    chapter_id TEXT,
          |    chapter_number INTEGER,
          |    started_at_ms INTEGER,
          |    listen_seconds INTEGER,
          |    changed_at_ms INTEGER NOT NULL,
          |    generation INTEGER NOT NULL DEFAULT 0,
          |    attempted INTEGER NOT NULL DEFAULT 0,
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    UNIQUE (account_id, op, item_key)
          |)
          """.trimMargin(), 0)
      // Keyed only by point with no account_id, so visit counts are shared by every account on the
      // device.
      driver.execute(null, """
          |CREATE TABLE place_visit (
          |    point TEXT NOT NULL PRIMARY KEY,
          |    visits INTEGER NOT NULL,
          |    first_seen_ms INTEGER NOT NULL,
          |    last_seen_ms INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by rb_uuid alone and also has no account column. The promote_* columns default to
      // NONE and 0 tries, and the next attempt time stays NULL until one is set.
      driver.execute(null, """
          |CREATE TABLE rb_station (
          |    rb_uuid TEXT PRIMARY KEY NOT NULL,
          |    name TEXT NOT NULL,
          |    stream_url TEXT NOT NULL,
          |    homepage TEXT,
          |    logo TEXT,
          |    country_code TEXT,
          |    country TEXT,
          |    tags TEXT,
          |    codec TEXT,
          |    bitrate INTEGER,
          |    saved_at_ms INTEGER NOT NULL,
          |    refreshed_at_ms INTEGER NOT NULL,
          |    last_click_day INTEGER,
          |    promote_state TEXT NOT NULL DEFAULT 'NONE',
          |    promote_reason TEXT,
          |    server_id TEXT,
          |    server_slug TEXT,
          |    promote_tries INTEGER NOT NULL DEFAULT 0,
          |    promote_next_at_ms INTEGER
          |)
          """.trimMargin(), 0)
      // One listen row per account and client_id. Rb_uuid is not part of the key, so several
      // listens of one station are separate rows, found through the rb_listen_uuid index.
      driver.execute(null, """
          |CREATE TABLE rb_listen (
          |    account_id TEXT NOT NULL,
          |    client_id TEXT NOT NULL,
          |    rb_uuid TEXT NOT NULL,
          |    started_at_ms INTEGER NOT NULL,
          |    listen_seconds INTEGER NOT NULL,
          |    changed_at_ms INTEGER NOT NULL,
          |    PRIMARY KEY (account_id, client_id)
          |)
          """.trimMargin(), 0)
      // Caches one response body per account, screen and locale. Byte_size is stored next to the
      // body, and last_used_ms feeds the screen_response_lru index for oldest-first scans.
      driver.execute(null, """
          |CREATE TABLE screen_response (
          |    account_id TEXT NOT NULL,
          |    screen TEXT NOT NULL,
          |    locale TEXT NOT NULL,
          |    etag TEXT,
          |    body TEXT NOT NULL,
          |    byte_size INTEGER NOT NULL,
          |    stored_at_ms INTEGER NOT NULL,
          |    last_used_ms INTEGER NOT NULL,
          |    PRIMARY KEY (account_id, screen, locale)
          |)
          """.trimMargin(), 0)
      // Last_seen_ms is the age used by the evictable_record view and the catalog_record_lru
      // index. Parent_id links episodes to shows and chapters to books, which the view relies on.
      driver.execute(null, """
          |CREATE TABLE catalog_record (
          |    account_id TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    record_id TEXT NOT NULL,
          |    parent_id TEXT,
          |    title TEXT NOT NULL,
          |    origin_url TEXT,
          |    payload TEXT NOT NULL,
          |    last_seen_ms INTEGER NOT NULL,
          |    PRIMARY KEY (account_id, kind, record_id)
          |)
          """.trimMargin(), 0)
      // A plain key/value store per account. The version-4 migration step deletes one key from it
      // for all accounts.
      driver.execute(null, """
          |CREATE TABLE setting (
          |    account_id TEXT NOT NULL,
          |    setting_key TEXT NOT NULL,
          |    setting_value TEXT NOT NULL,
          |    PRIMARY KEY (account_id, setting_key)
          |)
          """.trimMargin(), 0)
      // Next_due_at_ms is NOT NULL, so every feed row must carry a due time. The source_feed_due
      // index orders feeds by that time within an account. Fail_count starts at 0.
      driver.execute(null, """
          |CREATE TABLE source_feed (
          |    account_id TEXT NOT NULL,
          |    show_id TEXT NOT NULL,
          |    show_slug TEXT NOT NULL,
          |    show_title TEXT NOT NULL,
          |    feed_url TEXT NOT NULL,
          |    image_url TEXT,
          |    etag TEXT,
          |    last_modified TEXT,
          |    body_sha256 TEXT,
          |    body_bytes INTEGER,
          |    fetched_at_ms INTEGER,
          |    last_ok_at_ms INTEGER,
          |    next_due_at_ms INTEGER NOT NULL,
          |    fail_count INTEGER NOT NULL DEFAULT 0,
          |    last_outcome TEXT,
          |    PRIMARY KEY (account_id, show_id)
          |)
          """.trimMargin(), 0)
      // Keyed by show and feed guid with no account column. The separate unique index on local_id
      // makes local_id distinct across all shows, not only within one.
      driver.execute(null, """
          |CREATE TABLE source_episode (
          |    show_id TEXT NOT NULL,
          |    guid TEXT NOT NULL,
          |    local_id TEXT NOT NULL,
          |    episode_id TEXT,
          |    episode_slug TEXT,
          |    title TEXT NOT NULL,
          |    published_s INTEGER NOT NULL,
          |    duration_s INTEGER NOT NULL,
          |    audio_url TEXT NOT NULL,
          |    image_url TEXT,
          |    season INTEGER NOT NULL,
          |    episode_number INTEGER,
          |    episode_type TEXT NOT NULL,
          |    explicit INTEGER NOT NULL,
          |    first_seen_ms INTEGER NOT NULL,
          |    resolve_after_ms INTEGER,
          |    resolve_tries INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (show_id, guid)
          |)
          """.trimMargin(), 0)
      // A generic cache keyed by source name and cache_key. It keeps fetched and last-used times
      // for each entry.
      driver.execute(null, """
          |CREATE TABLE source_cache (
          |    source TEXT NOT NULL,
          |    cache_key TEXT NOT NULL,
          |    body TEXT NOT NULL,
          |    etag TEXT,
          |    fetched_at_ms INTEGER NOT NULL,
          |    used_at_ms INTEGER NOT NULL,
          |    PRIMARY KEY (source, cache_key)
          |)
          """.trimMargin(), 0)
      // Keeps running totals per account and station. Score is REAL, stored with score_at_ms, and
      // last_played_ms backs the station_tally_recent index.
      driver.execute(null, """
          |CREATE TABLE station_tally (
          |    account_id TEXT NOT NULL,
          |    station_id TEXT NOT NULL,
          |    plays INTEGER NOT NULL,
          |    listen_seconds INTEGER NOT NULL,
          |    score REAL NOT NULL,
          |    score_at_ms INTEGER NOT NULL,
          |    last_played_ms INTEGER NOT NULL,
          |    PRIMARY KEY (account_id, station_id)
          |)
          """.trimMargin(), 0)
      // UNION ALL keeps duplicates, so a record that is both in the library and has a position
      // appears twice. The view is only read through EXISTS tests below, where duplicates do not
      // change the result.
      driver.execute(null, """
          |CREATE VIEW pin_ref AS
          |SELECT account_id, kind, record_id FROM library_item
          |UNION ALL
          |SELECT account_id, kind, record_id FROM position
          """.trimMargin(), 0)
      // A catalog record is evictable only when three things hold. It is not pinned itself. Its
      // parent is not pinned (EPISODE by SHOW, CHAPTER by BOOK). If it is a SHOW or BOOK, none of
      // its children is pinned. Example: episode E with parent show S, where the library holds
      // (acct, SHOW, S), fails the second test, so E stays. S with a positioned episode fails the
      // third test. A NULL parent_id never equals a record_id, so the second test passes.
      driver.execute(null, """
          |CREATE VIEW evictable_record AS
          |SELECT c.account_id, c.kind, c.record_id, c.last_seen_ms
          |FROM catalog_record c
          |WHERE NOT EXISTS (SELECT 1 FROM pin_ref r WHERE r.account_id = c.account_id AND r.kind = c.kind AND r.record_id = c.record_id)
          |AND NOT EXISTS (SELECT 1 FROM pin_ref r WHERE r.account_id = c.account_id AND r.record_id = c.parent_id AND ((c.kind = 'EPISODE' AND r.kind = 'SHOW') OR (c.kind = 'CHAPTER' AND r.kind = 'BOOK')))
          |AND (c.kind NOT IN ('SHOW', 'BOOK') OR NOT EXISTS (SELECT 1 FROM catalog_record k JOIN pin_ref r ON r.account_id = k.account_id AND r.kind = k.kind AND r.record_id = k.record_id WHERE k.account_id = c.account_id AND k.parent_id = c.record_id))
          """.trimMargin(), 0)
      // Indexes are created after all tables because each one names an existing table.
      driver.execute(null,
          "CREATE INDEX auto_download_seen_podcast ON auto_download_seen (account_id, podcast_id)", 0)
      // Indexes item_id without account_id, so lookups by item alone do not scan every account's
      // downloads.
      driver.execute(null, "CREATE INDEX download_item ON download (item_id)", 0)
      driver.execute(null,
          "CREATE INDEX library_item_record ON library_item (account_id, kind, record_id)", 0)
      // Lets outbox rows for one account be read in seq order from the index.
      driver.execute(null, "CREATE INDEX outbox_order ON outbox (account_id, seq)", 0)
      driver.execute(null, "CREATE INDEX rb_listen_uuid ON rb_listen (account_id, rb_uuid)", 0)
      // Last_used_ms leads this index, so a scan for the least recently used responses across all
      // accounts can walk it from the start.
      driver.execute(null,
          "CREATE INDEX screen_response_lru ON screen_response (last_used_ms, screen, locale)", 0)
      driver.execute(null,
          "CREATE INDEX catalog_record_lru ON catalog_record (last_seen_ms, kind, record_id)", 0)
      // Serves the child lookup in evictable_record, which matches k.account_id and k.parent_id.
      driver.execute(null,
          "CREATE INDEX catalog_record_parent ON catalog_record (account_id, parent_id)", 0)
      driver.execute(null,
          "CREATE INDEX source_feed_due ON source_feed (account_id, next_due_at_ms)", 0)
      driver.execute(null, "CREATE INDEX source_feed_slug ON source_feed (account_id, show_slug)", 0)
      // Unique, so inserting an episode whose local_id already exists under any show fails.
      driver.execute(null, "CREATE UNIQUE INDEX source_episode_local ON source_episode (local_id)",
          0)
      // The descending published_s lets newest-first listings per show read the index in order.
      driver.execute(null,
          "CREATE INDEX source_episode_newest ON source_episode (show_id, published_s DESC)", 0)
      driver.execute(null,
          "CREATE INDEX station_tally_recent ON station_tally (account_id, last_played_ms)", 0)
      // Create reports a completed, synchronous Unit result.
      return QueryResult.Unit
    }

    // Each block runs when oldVersion <= N and newVersion > N, which is the step from N to N+1,
    // and blocks run in ascending N. Example: old 3, new 6 runs the blocks for 3, 4 and 5 and
    // skips the rest. No block is idempotent: a re-run fails on an existing table or a duplicate
    // column.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // Creates position_conflict without the chapter and completed columns. Those are appended by
      // the block for version 4, which must run after this one.
      if (oldVersion <= 1L && newVersion > 1L) {
        driver.execute(null, """
            |CREATE TABLE position_conflict (
            |    account_id TEXT NOT NULL,
            |    kind TEXT NOT NULL,
            |    record_id TEXT NOT NULL,
            |    server_position_ms INTEGER NOT NULL,
            |    server_changed_at_ms INTEGER NOT NULL,
            |    PRIMARY KEY (account_id, kind, record_id)
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 2L && newVersion > 2L) {
        // ADD COLUMN without a default leaves existing library rows with NULL descriptor. That is
        // allowed because the column is nullable in create too.
        driver.execute(null, "ALTER TABLE library_item ADD COLUMN descriptor TEXT", 0)
      }
      if (oldVersion <= 3L && newVersion > 3L) {
        driver.execute(null, "ALTER TABLE library_item ADD COLUMN slug TEXT", 0)
        // Removes that setting row for every account, so the next read finds no stored value for
        // the key.
        driver.execute(null, "DELETE FROM setting WHERE setting_key = 'sync.membershipEtag'", 0)
      }
      if (oldVersion <= 4L && newVersion > 4L) {
        driver.execute(null, "ALTER TABLE position_conflict ADD COLUMN server_chapter_id TEXT", 0)
        driver.execute(null,
            "ALTER TABLE position_conflict ADD COLUMN server_chapter_number INTEGER", 0)
        // SQLite needs a non-null default to add a NOT NULL column to an existing table. Existing
        // conflicts get 0, the same default create uses.
        driver.execute(null,
            "ALTER TABLE position_conflict ADD COLUMN server_completed INTEGER NOT NULL DEFAULT 0",
            0)
      }
      if (oldVersion <= 5L && newVersion > 5L) {
        // Creates download without origin, which the next block appends. Since ALTER adds at the
        // end, the upgraded table ends with the same column order as create.
        driver.execute(null, """
            |CREATE TABLE download (
            |    account_id TEXT NOT NULL,
            |    item_id TEXT NOT NULL,
            |    kind TEXT NOT NULL,
            |    parent_id TEXT NOT NULL,
            |    chapter_number INTEGER,
            |    descriptor TEXT NOT NULL,
            |    state TEXT NOT NULL,
            |    failure TEXT NOT NULL DEFAULT 'NONE',
            |    bytes_done INTEGER NOT NULL DEFAULT 0,
            |    bytes_total INTEGER,
            |    added_at_ms INTEGER NOT NULL,
            |    changed_at_ms INTEGER NOT NULL,
            |    PRIMARY KEY (account_id, item_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX download_item ON download (item_id)", 0)
      }
      if (oldVersion <= 6L && newVersion > 6L) {
        // Existing download rows receive MANUAL through the default, as do later inserts that omit
        // origin.
        driver.execute(null,
            "ALTER TABLE download ADD COLUMN origin TEXT NOT NULL DEFAULT 'MANUAL'", 0)
        driver.execute(null, """
            |CREATE TABLE auto_download_seen (
            |    account_id TEXT NOT NULL,
            |    item_id TEXT NOT NULL,
            |    podcast_id TEXT NOT NULL,
            |    seen_at_ms INTEGER NOT NULL,
            |    PRIMARY KEY (account_id, item_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX auto_download_seen_podcast ON auto_download_seen (account_id, podcast_id)",
            0)
      }
      // Adds the tally and place tables and the tally index, matching their create forms.
      if (oldVersion <= 7L && newVersion > 7L) {
        driver.execute(null, """
            |CREATE TABLE station_tally (
            |    account_id TEXT NOT NULL,
            |    station_id TEXT NOT NULL,
            |    plays INTEGER NOT NULL,
            |    listen_seconds INTEGER NOT NULL,
            |    score REAL NOT NULL,
            |    score_at_ms INTEGER NOT NULL,
            |    last_played_ms INTEGER NOT NULL,
            |    PRIMARY KEY (account_id, station_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX station_tally_recent ON station_tally (account_id, last_played_ms)", 0)
        driver.execute(null, """
            |CREATE TABLE place_visit (
            |    point TEXT NOT NULL PRIMARY KEY,
            |    visits INTEGER NOT NULL,
            |    first_seen_ms INTEGER NOT NULL,
            |    last_seen_ms INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Adds the three source tables and their indexes. Source_cache gets no index beyond its
      // primary key here or in create.
      if (oldVersion <= 8L && newVersion > 8L) {
        driver.execute(null, """
            |CREATE TABLE source_feed (
            |    account_id TEXT NOT NULL,
            |    show_id TEXT NOT NULL,
            |    show_slug TEXT NOT NULL,
            |    show_title TEXT NOT NULL,
            |    feed_url TEXT NOT NULL,
            |    image_url TEXT,
            |    etag TEXT,
            |    last_modified TEXT,
            |    body_sha256 TEXT,
            |    body_bytes INTEGER,
            |    fetched_at_ms INTEGER,
            |    last_ok_at_ms INTEGER,
            |    next_due_at_ms INTEGER NOT NULL,
            |    fail_count INTEGER NOT NULL DEFAULT 0,
            |    last_outcome TEXT,
            |    PRIMARY KEY (account_id, show_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX source_feed_due ON source_feed (account_id, next_due_at_ms)", 0)
        driver.execute(null,
            "CREATE INDEX source_feed_slug ON source_feed (account_id, show_slug)", 0)
        driver.execute(null, """
            |CREATE TABLE source_episode (
            |    show_id TEXT NOT NULL,
            |    guid TEXT NOT NULL,
            |    local_id TEXT NOT NULL,
            |    episode_id TEXT,
            |    episode_slug TEXT,
            |    title TEXT NOT NULL,
            |    published_s INTEGER NOT NULL,
            |    duration_s INTEGER NOT NULL,
            |    audio_url TEXT NOT NULL,
            |    image_url TEXT,
            |    season INTEGER NOT NULL,
            |    episode_number INTEGER,
            |    episode_type TEXT NOT NULL,
            |    explicit INTEGER NOT NULL,
            |    first_seen_ms INTEGER NOT NULL,
            |    resolve_after_ms INTEGER,
            |    resolve_tries INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY (show_id, guid)
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE UNIQUE INDEX source_episode_local ON source_episode (local_id)", 0)
        driver.execute(null,
            "CREATE INDEX source_episode_newest ON source_episode (show_id, published_s DESC)", 0)
        driver.execute(null, """
            |CREATE TABLE source_cache (
            |    source TEXT NOT NULL,
            |    cache_key TEXT NOT NULL,
            |    body TEXT NOT NULL,
            |    etag TEXT,
            |    fetched_at_ms INTEGER NOT NULL,
            |    used_at_ms INTEGER NOT NULL,
            |    PRIMARY KEY (source, cache_key)
            |)
            """.trimMargin(), 0)
      }
      // The last step, to version 10, adds the station and listen tables and the listen index.
      if (oldVersion <= 9L && newVersion > 9L) {
        driver.execute(null, """
            |CREATE TABLE rb_station (
            |    rb_uuid TEXT PRIMARY KEY NOT NULL,
            |    name TEXT NOT NULL,
            |    stream_url TEXT NOT NULL,
            |    homepage TEXT,
            |    logo TEXT,
            |    country_code TEXT,
            |    country TEXT,
            |    tags TEXT,
            |    codec TEXT,
            |    bitrate INTEGER,
            |    saved_at_ms INTEGER NOT NULL,
            |    refreshed_at_ms INTEGER NOT NULL,
            |    last_click_day INTEGER,
            |    promote_state TEXT NOT NULL DEFAULT 'NONE',
            |    promote_reason TEXT,
            |    server_id TEXT,
            |    server_slug TEXT,
            |    promote_tries INTEGER NOT NULL DEFAULT 0,
            |    promote_next_at_ms INTEGER
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE rb_listen (
            |    account_id TEXT NOT NULL,
            |    client_id TEXT NOT NULL,
            |    rb_uuid TEXT NOT NULL,
            |    started_at_ms INTEGER NOT NULL,
            |    listen_seconds INTEGER NOT NULL,
            |    changed_at_ms INTEGER NOT NULL,
            |    PRIMARY KEY (account_id, client_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX rb_listen_uuid ON rb_listen (account_id, rb_uuid)", 0)
      }
    }

    // Callbacks are kept only if oldVersion <= afterVersion < newVersion, then sorted by
    // afterVersion. For each one, the schema is first migrated up to afterVersion + 1 and then the
    // callback runs. Example: old 3, new 10, callback after 5: migrateInternal(3, 6), then the
    // callback on the version-6 schema, then migrateInternal(6, 10). A callback after 2 is
    // dropped. Two callbacks after 5 both run, and the second migrateInternal(6, 6) does nothing.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Records the version the schema has reached so far, so the next migrateInternal call starts
      // where the previous one stopped.
      var lastVersion = oldVersion

      callbacks.filter {
        oldVersion <= it.afterVersion && it.afterVersion < newVersion
      }.sortedWith(Comparator { a, b -> a.afterVersion.compareTo(b.afterVersion) }).forEach {
          callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block.invoke(driver)
        lastVersion = callback.afterVersion + 1
      }
      // This finishes the steps above the last callback, or does all steps when no callback was
      // kept. When lastVersion already equals newVersion, nothing is left to run.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }

      // Migrate reports a completed, synchronous Unit result, like create.
      return QueryResult.Unit
    }
  }
}
