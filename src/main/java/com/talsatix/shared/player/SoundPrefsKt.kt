@file:JvmName("SoundPrefsKt")

package com.talsatix.shared.player

/**
 * Setting keys for the five flags. Values are written as "1" or "0", and any other stored text,
 * such as "true", parses back as off.
 */
const val SOUND_TRIM_SETTING: String = "sound.trimSilence"

const val SOUND_BOOST_SETTING: String = "sound.voiceBoost"

const val SOUND_EVEN_SETTING: String = "sound.evenVolume"

const val SOUND_CLEAR_SETTING: String = "sound.clearVoice"

const val SOUND_MONO_SETTING: String = "sound.mono"

/**
 * Resolve the effective sound aids for the player: four flags inherit per-flag
 * (show if set, else global), and Mono is global-only. Unset → off.
 */
fun effectiveSound(global: SoundPrefs, show: SoundPrefs?): SoundPrefs = SoundPrefs(
    trimSilence = show?.trimSilence ?: global.trimSilence ?: false,
    voiceBoost = show?.voiceBoost ?: global.voiceBoost ?: false,
    evenVolume = show?.evenVolume ?: global.evenVolume ?: false,
    clearVoice = show?.clearVoice ?: global.clearVoice ?: false,
    mono = global.mono ?: false,
)

/** Parse a stored flag: "1" → ON, anything else (including absent) → OFF. */
fun parseSoundFlag(stored: String?): Boolean = stored == "1"

/** Store a flag as the compact digit. */
fun formatSoundFlag(on: Boolean): String = if (on) "1" else "0"
