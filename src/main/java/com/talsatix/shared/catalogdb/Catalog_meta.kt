/*
 * Immutable data row of two non-null strings, k and v.
 */
package com.talsatix.shared.catalogdb

public data class Catalog_meta(
  public val k: String,
  public val v: String,
)
