package com.talsatix.shared.player

/**
 * The playback sound aids: trim silence, voice boost, even volume, clear voice and mono.
 * Each flag is a tri-state: true/false is an explicit choice, null inherits the level
 * above (see `effectiveSound`).
 */
data class SoundPrefs(
    val trimSilence: Boolean? = null,
    val voiceBoost: Boolean? = null,
    val evenVolume: Boolean? = null,
    val clearVoice: Boolean? = null,
    val mono: Boolean? = null,
) {
    /**
     * Null counts as off in these getters, so they read the raw tri-state; read them on the result
     * of effectiveSound to get inherited values.
     */
    val trimOn: Boolean get() = trimSilence == true
    val boostOn: Boolean get() = voiceBoost == true
    val evenOn: Boolean get() = evenVolume == true
    val clearOn: Boolean get() = clearVoice == true
    val monoOn: Boolean get() = mono == true
}
