/*
 * Gives typed read and write access to three SQLite tables: source_feed (fetch state per account
 * and show), source_episode (episodes per show, with a resolve backoff) and source_cache (stored
 * bodies keyed by source and cache_key). Each public select wraps its bound arguments in a private
 * inner Query subclass, which runs the SQL through the driver when executed and turns each cursor
 * row into a value through a positional mapper. The overloads without a mapper pass the row
 * constructors. Each write runs its statement and then calls notifyQueries with the table it
 * changed, so live queries registered on that table re-run.
 */
package com.talsatix.shared.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@Suppress("UNCHECKED_CAST", "UNNECESSARY_NOT_NULL_ASSERTION")
class SourceQueries internal constructor(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 14 follow the SELECT column order in SelectSourceFeedsQuery, and the
   * mapper is called once per row when the Query is executed. Columns read with !! are passed as
   * non-null, so a NULL stored in one of them throws a NullPointerException while mapping.
   * Reordering the SELECT list means changing these indexes and the mapper's parameter order
   * together.
   */
  public fun <T : Any> selectSourceFeeds(account_id: String, mapper: (account_id: String, show_id: String, show_slug: String, show_title: String, feed_url: String, image_url: String?, etag: String?, last_modified: String?, body_sha256: String?, body_bytes: Long?, fetched_at_ms: Long?, last_ok_at_ms: Long?, next_due_at_ms: Long, fail_count: Long, last_outcome: String?) -> T): Query<T> = SelectSourceFeedsQuery(account_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)
    )
  }

  /**
   * The constructor reference works only because Source_feed's parameters line up with the
   * mapper's, one to one and in column order.
   */
  public fun selectSourceFeeds(account_id: String): Query<Source_feed> = selectSourceFeeds(account_id,
      ::Source_feed)

  /**
   * Same row layout as selectSourceFeeds, but filtered on both account_id and show_id instead of
   * listing the whole account.
   */
  public fun <T : Any> selectSourceFeed(
    account_id: String,
    show_id: String,
    mapper: (
      account_id: String,
      show_id: String,
      show_slug: String,
      show_title: String,
      feed_url: String,
      image_url: String?,
      etag: String?,
      last_modified: String?,
      body_sha256: String?,
      body_bytes: Long?,
      fetched_at_ms: Long?,
      last_ok_at_ms: Long?,
      next_due_at_ms: Long,
      fail_count: Long,
      last_outcome: String?,
    ) -> T
  ): Query<T> = SelectSourceFeedQuery(account_id, show_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)
    )
  }

  public fun selectSourceFeed(account_id: String, show_id: String): Query<Source_feed> =
      selectSourceFeed(account_id, show_id, ::Source_feed)

  /**
   * Looks the feed up by show_slug within the account rather than by show_id. It uses the same
   * column indexes as the other feed selects.
   */
  public fun <T : Any> selectSourceFeedBySlug(
    account_id: String,
    show_slug: String,
    mapper: (
      account_id: String,
      show_id: String,
      show_slug: String,
      show_title: String,
      feed_url: String,
      image_url: String?,
      etag: String?,
      last_modified: String?,
      body_sha256: String?,
      body_bytes: Long?,
      fetched_at_ms: Long?,
      last_ok_at_ms: Long?,
      next_due_at_ms: Long,
      fail_count: Long,
      last_outcome: String?,
    ) -> T
  ): Query<T> = SelectSourceFeedBySlugQuery(account_id, show_slug) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)
    )
  }

  public fun selectSourceFeedBySlug(account_id: String, show_slug: String): Query<Source_feed> =
      selectSourceFeedBySlug(account_id, show_slug, ::Source_feed)

  /**
   * Returns the account's feeds whose next_due_at_ms is at or before nowMs, earliest due first,
   * with show_id breaking ties, and at most n of them. Example: with nowMs = 1000, rows due at
   * 900, 1000 and 1100, and n = 5, the rows due at 900 and 1000 come back in that order.
   */
  public fun <T : Any> selectDueSourceFeeds(
    accountId: String,
    nowMs: Long,
    n: Long,
    mapper: (
      account_id: String,
      show_id: String,
      show_slug: String,
      show_title: String,
      feed_url: String,
      image_url: String?,
      etag: String?,
      last_modified: String?,
      body_sha256: String?,
      body_bytes: Long?,
      fetched_at_ms: Long?,
      last_ok_at_ms: Long?,
      next_due_at_ms: Long,
      fail_count: Long,
      last_outcome: String?,
    ) -> T
  ): Query<T> = SelectDueSourceFeedsQuery(accountId, nowMs, n) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)
    )
  }

  public fun selectDueSourceFeeds(
    accountId: String,
    nowMs: Long,
    n: Long,
  ): Query<Source_feed> = selectDueSourceFeeds(accountId, nowMs, n, ::Source_feed)

  /**
   * Cursor positions 0 to 16 follow SelectSourceEpisodesQuery's column list. Only positions 3, 4,
   * 9, 11 and 15 may be NULL, and every other column read with !! throws if it holds NULL.
   */
  public fun <T : Any> selectSourceEpisodes(
    showId: String,
    n: Long,
    mapper: (
      show_id: String,
      guid: String,
      local_id: String,
      episode_id: String?,
      episode_slug: String?,
      title: String,
      published_s: Long,
      duration_s: Long,
      audio_url: String,
      image_url: String?,
      season: Long,
      episode_number: Long?,
      episode_type: String,
      explicit: Long,
      first_seen_ms: Long,
      resolve_after_ms: Long?,
      resolve_tries: Long,
    ) -> T
  ): Query<T> = SelectSourceEpisodesQuery(showId, n) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)!!
    )
  }

  /**
   * Source_episode's constructor parameters must stay in the same order as the 17 selected
   * columns.
   */
  public fun selectSourceEpisodes(showId: String, n: Long): Query<Source_episode> =
      selectSourceEpisodes(showId, n, ::Source_episode)

  /**
   * Same episode row layout as selectSourceEpisodes, filtered on local_id.
   */
  public fun <T : Any> selectSourceEpisodeByLocalId(local_id: String, mapper: (
    show_id: String,
    guid: String,
    local_id: String,
    episode_id: String?,
    episode_slug: String?,
    title: String,
    published_s: Long,
    duration_s: Long,
    audio_url: String,
    image_url: String?,
    season: Long,
    episode_number: Long?,
    episode_type: String,
    explicit: Long,
    first_seen_ms: Long,
    resolve_after_ms: Long?,
    resolve_tries: Long,
  ) -> T): Query<T> = SelectSourceEpisodeByLocalIdQuery(local_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)!!
    )
  }

  public fun selectSourceEpisodeByLocalId(local_id: String): Query<Source_episode> =
      selectSourceEpisodeByLocalId(local_id, ::Source_episode)

  /**
   * Maps only column 0, the show_id, so the result is a list of strings rather than episode rows.
   */
  public fun selectUnresolvedShows(nowMs: Long?, n: Long): Query<String> = SelectUnresolvedShowsQuery(nowMs, n) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Positions 0 to 5 follow SelectCacheQuery's column list, and only etag, at position 3, may be
   * NULL.
   */
  public fun <T : Any> selectCache(
    source: String,
    cache_key: String,
    mapper: (
      source: String,
      cache_key: String,
      body: String,
      etag: String?,
      fetched_at_ms: Long,
      used_at_ms: Long,
    ) -> T
  ): Query<T> = SelectCacheQuery(source, cache_key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectCache(source: String, cache_key: String): Query<Source_cache> =
      selectCache(source, cache_key, ::Source_cache)

  public fun putSourceFeed(
    account_id: String,
    show_id: String,
    show_slug: String,
    show_title: String,
    feed_url: String,
    image_url: String?,
    etag: String?,
    last_modified: String?,
    body_sha256: String?,
    body_bytes: Long?,
    fetched_at_ms: Long?,
    last_ok_at_ms: Long?,
    next_due_at_ms: Long,
    fail_count: Long,
    last_outcome: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE replaces any row it conflicts with as a whole. Every column therefore
    // takes the value passed here, and a null argument stores NULL rather than keeping the old
    // value.
    val result = driver.execute(448971347, """
        |INSERT OR REPLACE INTO source_feed (account_id, show_id, show_slug, show_title, feed_url, image_url, etag, last_modified, body_sha256, body_bytes, fetched_at_ms, last_ok_at_ms, next_due_at_ms, fail_count, last_outcome)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          // Bind indexes are zero-based and follow the column list in the INSERT, not the
          // parameter names.
          bindString(0, account_id)
          bindString(1, show_id)
          bindString(2, show_slug)
          bindString(3, show_title)
          bindString(4, feed_url)
          bindString(5, image_url)
          bindString(6, etag)
          bindString(7, last_modified)
          bindString(8, body_sha256)
          bindLong(9, body_bytes)
          bindLong(10, fetched_at_ms)
          bindLong(11, last_ok_at_ms)
          bindLong(12, next_due_at_ms)
          bindLong(13, fail_count)
          bindString(14, last_outcome)
        }
    // Runs after the statement, so queries listening on source_feed re-read data that already
    // includes this row.
    notifyQueries(448971347) { emit ->
      emit("source_feed")
    }
    return result
  }

  public fun deleteSourceFeed(account_id: String, show_id: String): QueryResult<Long> {
    // Removes only the feed row. Episodes of the show stay in source_episode until
    // pruneSourceEpisodes runs.
    val result = driver.execute(2092668665, """DELETE FROM source_feed WHERE account_id = ? AND show_id = ?""",
        2) {
          bindString(0, account_id)
          bindString(1, show_id)
        }
    notifyQueries(2092668665) { emit ->
      emit("source_feed")
    }
    return result
  }

  public fun deleteSourceFeedsForAccount(account_id: String): QueryResult<Long> {
    // Clears every feed of one account. Episodes are left for pruneSourceEpisodes.
    val result = driver.execute(-1159463586, """DELETE FROM source_feed WHERE account_id = ?""",
        1) {
          bindString(0, account_id)
        }
    notifyQueries(-1159463586) { emit ->
      emit("source_feed")
    }
    return result
  }

  public fun pruneSourceEpisodes(): QueryResult<Long> {
    // Deletes episodes whose show_id appears in no source_feed row for any account. Example: if
    // two accounts share a show and one deletes its feed, that show's episodes are kept.
    val result = driver.execute(-1621350744,
        """DELETE FROM source_episode WHERE show_id NOT IN (SELECT show_id FROM source_feed)""", 0)
    notifyQueries(-1621350744) { emit ->
      emit("source_episode")
    }
    return result
  }

  public fun putSourceEpisode(
    show_id: String,
    guid: String,
    local_id: String,
    episode_id: String?,
    episode_slug: String?,
    title: String,
    published_s: Long,
    duration_s: Long,
    audio_url: String,
    image_url: String?,
    season: Long,
    episode_number: Long?,
    episode_type: String,
    explicit: Long,
    first_seen_ms: Long,
    resolve_after_ms: Long?,
    resolve_tries: Long,
  ): QueryResult<Long> {
    // Replaces the whole episode row, so episode_id, episode_slug, resolve_after_ms and
    // resolve_tries take the values passed here, not the ones already stored.
    val result = driver.execute(208906534, """
        |INSERT OR REPLACE INTO source_episode (show_id, guid, local_id, episode_id, episode_slug, title, published_s, duration_s, audio_url, image_url, season, episode_number, episode_type, explicit, first_seen_ms, resolve_after_ms, resolve_tries)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 17) {
          bindString(0, show_id)
          bindString(1, guid)
          bindString(2, local_id)
          bindString(3, episode_id)
          bindString(4, episode_slug)
          bindString(5, title)
          bindLong(6, published_s)
          bindLong(7, duration_s)
          bindString(8, audio_url)
          bindString(9, image_url)
          bindLong(10, season)
          bindLong(11, episode_number)
          bindString(12, episode_type)
          bindLong(13, explicit)
          bindLong(14, first_seen_ms)
          bindLong(15, resolve_after_ms)
          bindLong(16, resolve_tries)
        }
    notifyQueries(208906534) { emit ->
      emit("source_episode")
    }
    return result
  }

  public fun deleteSourceEpisodesOfShow(show_id: String): QueryResult<Long> {
    // Removes every episode of one show, whatever its resolve state.
    val result = driver.execute(981778695, """DELETE FROM source_episode WHERE show_id = ?""", 1) {
          bindString(0, show_id)
        }
    notifyQueries(981778695) { emit ->
      emit("source_episode")
    }
    return result
  }

  public fun deleteSourceEpisode(show_id: String, guid: String): QueryResult<Long> {
    // Removes a single episode, matched on show_id and guid.
    val result = driver.execute(673565376, """DELETE FROM source_episode WHERE show_id = ? AND guid = ?""",
        2) {
          bindString(0, show_id)
          bindString(1, guid)
        }
    notifyQueries(673565376) { emit ->
      emit("source_episode")
    }
    return result
  }

  /**
   * Stores the resolved catalogue ids and clears the resolve backoff
   * (resolve_after_ms set to NULL, resolve_tries reset to 0).
   */
  public fun setSourceEpisodeIds(
    episode_id: String?,
    episode_slug: String?,
    show_id: String,
    guid: String,
  ): QueryResult<Long> {
    // Placeholders are filled in text order, the two SET values first and then the two WHERE keys.
    // If no row matches, nothing changes, but listeners on source_episode are still notified.
    val result = driver.execute(661856005,
        """UPDATE source_episode SET episode_id = ?, episode_slug = ?, resolve_after_ms = NULL, resolve_tries = 0 WHERE show_id = ? AND guid = ?""",
        4) {
          bindString(0, episode_id)
          bindString(1, episode_slug)
          bindString(2, show_id)
          bindString(3, guid)
        }
    notifyQueries(661856005) { emit ->
      emit("source_episode")
    }
    return result
  }

  /**
   * Postpones the next resolve attempt until resolve_after_ms and adds
   * resolve_tries to the stored try count.
   */
  public fun deferSourceResolve(
    resolve_after_ms: Long?,
    resolve_tries: Long,
    show_id: String,
    guid: String,
  ): QueryResult<Long> {
    // resolve_tries is added to the stored count rather than replacing it. Example: stored 2 and
    // argument 1 gives 3. Passing null for resolve_after_ms lifts the delay, so
    // selectUnresolvedShows counts the episode again immediately.
    val result = driver.execute(1243358292,
        """UPDATE source_episode SET resolve_after_ms = ?, resolve_tries = resolve_tries + ? WHERE show_id = ? AND guid = ?""",
        4) {
          bindLong(0, resolve_after_ms)
          bindLong(1, resolve_tries)
          bindString(2, show_id)
          bindString(3, guid)
        }
    notifyQueries(1243358292) { emit ->
      emit("source_episode")
    }
    return result
  }

  public fun putCache(
    source: String,
    cache_key: String,
    body: String,
    etag: String?,
    fetched_at_ms: Long,
    used_at_ms: Long,
  ): QueryResult<Long> {
    // Writes a whole cache entry, replacing any existing row it conflicts with, including its
    // used_at_ms.
    val result = driver.execute(495375688,
        """INSERT OR REPLACE INTO source_cache (source, cache_key, body, etag, fetched_at_ms, used_at_ms) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          bindString(0, source)
          bindString(1, cache_key)
          bindString(2, body)
          bindString(3, etag)
          bindLong(4, fetched_at_ms)
          bindLong(5, used_at_ms)
        }
    notifyQueries(495375688) { emit ->
      emit("source_cache")
    }
    return result
  }

  public fun touchCache(
    used_at_ms: Long,
    source: String,
    cache_key: String,
  ): QueryResult<Long> {
    // Changes only used_at_ms, leaving body, etag and fetched_at_ms as they are. A newer
    // used_at_ms moves the entry up the ranking that pruneCache keeps.
    val result = driver.execute(1032205784, """UPDATE source_cache SET used_at_ms = ? WHERE source = ? AND cache_key = ?""",
        3) {
          bindLong(0, used_at_ms)
          bindString(1, source)
          bindString(2, cache_key)
        }
    notifyQueries(1032205784) { emit ->
      emit("source_cache")
    }
    return result
  }

  public fun pruneCache(): QueryResult<Long> {
    // The subquery takes the used_at_ms of the 2001st most recently used row (OFFSET 2000), and
    // only rows strictly older than it are deleted. With 2005 rows at distinct times t1 < … <
    // t2005, the cutoff is t5, and t1 to t4 are removed. With 2000 rows or fewer, the subquery is
    // empty and COALESCE yields -1, so no row with a non-negative time is deleted. Rows that tie
    // with the cutoff time are kept, so more than 2001 rows can remain.
    val result = driver.execute(1777582157,
        """DELETE FROM source_cache WHERE used_at_ms < COALESCE((SELECT used_at_ms FROM source_cache ORDER BY used_at_ms DESC LIMIT 1 OFFSET 2000), -1)""",
        0)
    notifyQueries(1777582157) { emit ->
      emit("source_cache")
    }
    return result
  }

  /**
   * Holds the bound account_id for the life of the Query and registers listeners on source_feed,
   * so any write that notifies that table makes it re-run.
   */
  private inner class SelectSourceFeedsQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("source_feed", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("source_feed", listener = listener)
    }

    /**
     * Rows come back ordered by show_id, and this column list is what the cursor indexes in
     * selectSourceFeeds depend on.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1902152873, """SELECT source_feed.account_id, source_feed.show_id, source_feed.show_slug, source_feed.show_title, source_feed.feed_url, source_feed.image_url, source_feed.etag, source_feed.last_modified, source_feed.body_sha256, source_feed.body_bytes, source_feed.fetched_at_ms, source_feed.last_ok_at_ms, source_feed.next_due_at_ms, source_feed.fail_count, source_feed.last_outcome FROM source_feed WHERE account_id = ? ORDER BY show_id""", mapper, 1) {
      bindString(0, account_id)
    }

    override fun toString(): String = "Source.sq:selectSourceFeeds"
  }

  /**
   * Holds both keys and listens on source_feed like the other feed queries.
   */
  private inner class SelectSourceFeedQuery<out T : Any>(
    public val account_id: String,
    public val show_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("source_feed", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("source_feed", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-354282230, """SELECT source_feed.account_id, source_feed.show_id, source_feed.show_slug, source_feed.show_title, source_feed.feed_url, source_feed.image_url, source_feed.etag, source_feed.last_modified, source_feed.body_sha256, source_feed.body_bytes, source_feed.fetched_at_ms, source_feed.last_ok_at_ms, source_feed.next_due_at_ms, source_feed.fail_count, source_feed.last_outcome FROM source_feed WHERE account_id = ? AND show_id = ?""", mapper, 2) {
      bindString(0, account_id)
      bindString(1, show_id)
    }

    override fun toString(): String = "Source.sq:selectSourceFeed"
  }

  /**
   * Filters on account_id and show_slug, in that bind order.
   */
  private inner class SelectSourceFeedBySlugQuery<out T : Any>(
    public val account_id: String,
    public val show_slug: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("source_feed", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("source_feed", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(615315788, """SELECT source_feed.account_id, source_feed.show_id, source_feed.show_slug, source_feed.show_title, source_feed.feed_url, source_feed.image_url, source_feed.etag, source_feed.last_modified, source_feed.body_sha256, source_feed.body_bytes, source_feed.fetched_at_ms, source_feed.last_ok_at_ms, source_feed.next_due_at_ms, source_feed.fail_count, source_feed.last_outcome FROM source_feed WHERE account_id = ? AND show_slug = ?""", mapper, 2) {
      bindString(0, account_id)
      bindString(1, show_slug)
    }

    override fun toString(): String = "Source.sq:selectSourceFeedBySlug"
  }

  /**
   * nowMs is bound as the upper bound on next_due_at_ms and n as the LIMIT.
   */
  private inner class SelectDueSourceFeedsQuery<out T : Any>(
    public val accountId: String,
    public val nowMs: Long,
    public val n: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("source_feed", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("source_feed", listener = listener)
    }

    /**
     * Because of the ORDER BY, the n rows kept are the most overdue ones, not an arbitrary subset.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-775157545, """SELECT source_feed.account_id, source_feed.show_id, source_feed.show_slug, source_feed.show_title, source_feed.feed_url, source_feed.image_url, source_feed.etag, source_feed.last_modified, source_feed.body_sha256, source_feed.body_bytes, source_feed.fetched_at_ms, source_feed.last_ok_at_ms, source_feed.next_due_at_ms, source_feed.fail_count, source_feed.last_outcome FROM source_feed WHERE account_id = ? AND next_due_at_ms <= ? ORDER BY next_due_at_ms, show_id LIMIT ?""", mapper, 3) {
      bindString(0, accountId)
      bindLong(1, nowMs)
      bindLong(2, n)
    }

    override fun toString(): String = "Source.sq:selectDueSourceFeeds"
  }

  /**
   * Listens on source_episode only. Feed writes do not make it re-run.
   */
  private inner class SelectSourceEpisodesQuery<out T : Any>(
    public val showId: String,
    public val n: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("source_episode", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("source_episode", listener = listener)
    }

    /**
     * Sorted newest published_s first, with guid breaking ties, then cut to n rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1204118716, """SELECT source_episode.show_id, source_episode.guid, source_episode.local_id, source_episode.episode_id, source_episode.episode_slug, source_episode.title, source_episode.published_s, source_episode.duration_s, source_episode.audio_url, source_episode.image_url, source_episode.season, source_episode.episode_number, source_episode.episode_type, source_episode.explicit, source_episode.first_seen_ms, source_episode.resolve_after_ms, source_episode.resolve_tries FROM source_episode WHERE show_id = ? ORDER BY published_s DESC, guid LIMIT ?""", mapper, 2) {
      bindString(0, showId)
      bindLong(1, n)
    }

    override fun toString(): String = "Source.sq:selectSourceEpisodes"
  }

  /**
   * Listens on source_episode and binds local_id as its only argument.
   */
  private inner class SelectSourceEpisodeByLocalIdQuery<out T : Any>(
    public val local_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("source_episode", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("source_episode", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-547987648, """SELECT source_episode.show_id, source_episode.guid, source_episode.local_id, source_episode.episode_id, source_episode.episode_slug, source_episode.title, source_episode.published_s, source_episode.duration_s, source_episode.audio_url, source_episode.image_url, source_episode.season, source_episode.episode_number, source_episode.episode_type, source_episode.explicit, source_episode.first_seen_ms, source_episode.resolve_after_ms, source_episode.resolve_tries FROM source_episode WHERE local_id = ?""", mapper, 1) {
      bindString(0, local_id)
    }

    override fun toString(): String = "Source.sq:selectSourceEpisodeByLocalId"
  }

  /**
   * nowMs is nullable because it is bound straight into the resolve_after_ms comparison.
   */
  private inner class SelectUnresolvedShowsQuery<out T : Any>(
    public val nowMs: Long?,
    public val n: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Registers on both tables because the SQL also reads source_feed, so adding or deleting a
      // feed can change which shows qualify.
      driver.addListener("source_episode", "source_feed", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("source_episode", "source_feed", listener = listener)
    }

    /**
     * An episode counts when it has no episode_id, its show_id does not start with the 'pf:'
     * prefix, and resolve_after_ms is NULL or at most nowMs. If nowMs is null, the comparison is
     * never true, so only episodes with a NULL resolve_after_ms qualify. The episode must also be
     * among the show's 50 newest: OFFSET 49 finds the 50th newest published_s, and shows with
     * fewer than 50 episodes fall back to 0. Finally, some feed row must still reference the show.
     * Matching show ids are de-duplicated, sorted and limited to n.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-511265804, """
    |SELECT DISTINCT e.show_id FROM source_episode e
    |WHERE e.episode_id IS NULL AND e.show_id NOT LIKE 'pf:%' AND (e.resolve_after_ms IS NULL OR e.resolve_after_ms <= ?)
    |AND e.published_s >= COALESCE((SELECT n.published_s FROM source_episode n WHERE n.show_id = e.show_id ORDER BY n.published_s DESC LIMIT 1 OFFSET 49), 0)
    |AND EXISTS (SELECT 1 FROM source_feed f WHERE f.show_id = e.show_id)
    |ORDER BY e.show_id LIMIT ?
    """.trimMargin(), mapper, 2) {
      // Bound in placeholder order: nowMs for the resolve check and n for the LIMIT. The 49 offset
      // is part of the SQL text, not a parameter.
      bindLong(0, nowMs)
      bindLong(1, n)
    }

    override fun toString(): String = "Source.sq:selectUnresolvedShows"
  }

  /**
   * Looks up a single cache entry by source and cache_key and listens on source_cache.
   */
  private inner class SelectCacheQuery<out T : Any>(
    public val source: String,
    public val cache_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("source_cache", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("source_cache", listener = listener)
    }

    /**
     * The selected columns follow the order that selectCache's cursor indexes read.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(911109169, """SELECT source_cache.source, source_cache.cache_key, source_cache.body, source_cache.etag, source_cache.fetched_at_ms, source_cache.used_at_ms FROM source_cache WHERE source = ? AND cache_key = ?""", mapper, 2) {
      bindString(0, source)
      bindString(1, cache_key)
    }

    override fun toString(): String = "Source.sq:selectCache"
  }
}
