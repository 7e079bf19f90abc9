package com.talsatix.shared.store.db

/**
 * Current resume position.
 */
public data class Position(
  public val account_id: String,
  public val kind: String,
  public val record_id: String,
  public val parent_id: String?,
  public val chapter_id: String?,
  public val chapter_number: Long?,
  public val position_ms: Long,
  public val duration_ms: Long?,
  public val completed: Long,
  public val changed_at_ms: Long,
  public val server_changed_at_ms: Long?,
)
