/*
 * Holds one parsed feed episode as an immutable value; only episodeNumber is nullable.
 */
package com.talsatix.shared.feed

data class ParsedEpisode(
	val title: String,
	val description: String,
	val audioUrl: String,
	val videoUrl: String,
	val imageUrl: String,
	val guid: String,
	val published: Long,
	val durationSeconds: Int,
	val episodeNumber: Int?,
	val seasonNumber: Int,
	val explicit: Boolean,
	val type: String,
)
