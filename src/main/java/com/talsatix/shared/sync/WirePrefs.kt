package com.talsatix.shared.sync

/** Per-podcast playback preferences on the wire. */
data class WirePrefs(
    val podcastId: String,
    val skipIntroS: Int,
    val skipEndS: Int,
    val speed: Double?,
    val trimSilence: Boolean?,
    val voiceBoost: Boolean?,
    val newEpisodes: String,
    val changedAtMs: Long,
)
