/*
 * Cached body for a source and key, with optional etag and millisecond times.
 */
package com.talsatix.shared.store.db

public data class Source_cache(
  public val source: String,
  public val cache_key: String,
  public val body: String,
  public val etag: String?,
  public val fetched_at_ms: Long,
  public val used_at_ms: Long,
)
