/*
 * One query row of four non-null strings, with value-based equality.
 */
package com.talsatix.shared.store.db

public data class SelectUnfilled(
  public val list: String,
  public val kind: String,
  public val record_id: String,
  public val slug: String,
)
