package com.talsatix.shared.store.db

/**
 * Visit count for a place key ([point]), with the first and last time it was seen.
 */
public data class Place_visit(
  public val point: String,
  public val visits: Long,
  public val first_seen_ms: Long,
  public val last_seen_ms: Long,
)
