package com.talsatix.shared.show

/**
 * Per-show playback preferences and new-episodes mode.
 */
data class ShowPrefs(
    val skipIntroS: Int = 0,
    val skipEndS: Int = 0,
    val speed: Float? = null,
    val trimSilence: Boolean? = null,
    val voiceBoost: Boolean? = null,
    val evenVolume: Boolean? = null,
    val clearVoice: Boolean? = null,
    val newEpisodes: NewEpisodes = NewEpisodes.LIBRARY,
) {
    /** True when every field has its default value. */
    val isDefault: Boolean get() = this == ShowPrefs()
}
