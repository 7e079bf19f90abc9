package com.talsatix.shared.library

/**
 * Station-affinity aggregate: a decaying per-station score. [score] is
 * the stored value anchored at [scoreAtMs]; the decayed-at-now value is
 * `score * 2^(-(now-scoreAtMs)/HALF_LIFE)`.
 */
data class StationTally(
  val stationId: String,
  val plays: Long,
  val listenSeconds: Long,
  val score: Double,
  val scoreAtMs: Long,
  val lastPlayedMs: Long,
)
