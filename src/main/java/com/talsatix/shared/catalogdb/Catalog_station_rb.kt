package com.talsatix.shared.catalogdb

/**
 * Reverse map RadioBrowser uuid -> catalog station id.
 */
public data class Catalog_station_rb(
  public val rb_uuid: String,
  public val station_id: String,
)
