/*
 * Holds one station_tally row, with fields in the column order the queries use.
 */
package com.talsatix.shared.store.db

public data class Station_tally(
  public val account_id: String,
  public val station_id: String,
  public val plays: Long,
  public val listen_seconds: Long,
  public val score: Double,
  public val score_at_ms: Long,
  public val last_played_ms: Long,
)
