/*
 * Pairs a string id with a Long v; equality compares both.
 */
package com.talsatix.shared.catalogdb

public data class IdVersions(
  public val id: String,
  public val v: Long,
)
