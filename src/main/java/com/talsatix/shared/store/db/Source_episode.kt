/*
 * One episode row for a show, mixing second and millisecond timestamps, as the field suffixes
 * show.
 */
package com.talsatix.shared.store.db

/**
 * episode_id, episode_slug, image_url, episode_number and resolve_after_ms may be null.
 */
public data class Source_episode(
  public val show_id: String,
  public val guid: String,
  public val local_id: String,
  public val episode_id: String?,
  public val episode_slug: String?,
  public val title: String,
  public val published_s: Long,
  public val duration_s: Long,
  public val audio_url: String,
  public val image_url: String?,
  public val season: Long,
  public val episode_number: Long?,
  public val episode_type: String,
  public val explicit: Long,
  public val first_seen_ms: Long,
  public val resolve_after_ms: Long?,
  public val resolve_tries: Long,
)
