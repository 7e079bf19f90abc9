/*
 * Immutable data row for one station. The fields num, id, slug, name, stream_url, listeners,
 * rec_opt_out and v are always set, while logo through codec are nullable and need null handling.
 */
package com.talsatix.shared.catalogdb

public data class Catalog_station(
  public val num: Long,
  public val id: String,
  public val slug: String,
  public val name: String,
  public val stream_url: String,
  public val logo: String?,
  public val logo_v: String?,
  public val genre: String?,
  public val country: String?,
  public val cc: String?,
  public val language: String?,
  public val state: String?,
  public val city: String?,
  public val call_sign: String?,
  public val frequency: String?,
  public val lat: Double?,
  public val lon: Double?,
  public val bitrate: Long?,
  public val codec: String?,
  public val listeners: Long,
  public val rec_opt_out: Long,
  public val v: Long,
)
