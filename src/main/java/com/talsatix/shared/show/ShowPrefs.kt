package com.talsatix.shared.show

import com.talsatix.shared.player.SoundPrefs
import com.talsatix.shared.player.formatSpeed
import com.talsatix.shared.player.parseSpeed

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

// Playback that must remain after both trims for either trim to apply.
const val SKIP_MIN_REMAINDER_MS = 60_000L

// A stored start position under this counts as a fresh play, so the intro skip may apply.
const val INTRO_FRESH_UNDER_MS = 5_000L

/**
 * Seconds; decoding clamps a stored intro skip to the last choice, 120.
 */
val SKIP_INTRO_CHOICES = listOf(0, 15, 30, 45, 60, 90, 120)
val SKIP_END_CHOICES = listOf(0, 15, 30, 60, 90, 120)

// Stored as one string per show.
fun showPrefsKey(podcastId: String): String = "show.prefs.$podcastId"

/**
 * Only non-default values are written, so default prefs encode to an empty string, which decodes
 * back to the default. Example: a 30 s intro skip with new episodes on top encodes as "i=30;n=t".
 */
fun encodeShowPrefs(p: ShowPrefs): String = listOfNotNull(
    if (p.skipIntroS != 0) "i=${p.skipIntroS}" else null,
    if (p.skipEndS != 0) "e=${p.skipEndS}" else null,
    p.speed?.let { "s=${formatSpeed(it)}" },
    // An unset sound setting is not written at all.
    p.trimSilence?.let { "t=${if (it) 1 else 0}" },
    p.voiceBoost?.let { "b=${if (it) 1 else 0}" },
    p.evenVolume?.let { "l=${if (it) 1 else 0}" },
    p.clearVoice?.let { "c=${if (it) 1 else 0}" },
    when (p.newEpisodes) {
        NewEpisodes.TOP -> "n=t"
        NewEpisodes.OFF -> "n=o"
        // The default is not written at all.
        NewEpisodes.LIBRARY -> null
    },
).joinToString(";")

/* Permissive by design: an unreadable or half-written value comes back as the default,
 * never as an error. */
fun decodeShowPrefs(text: String?): ShowPrefs {
    if (text.isNullOrBlank()) return ShowPrefs()
    var p = ShowPrefs()
    for (part in text.split(';')) {
        val eq = part.indexOf('=')
        // Parts with no '=' or an empty key are skipped, and unknown keys fall through the when
        // unchanged.
        if (eq <= 0) continue
        val v = part.substring(eq + 1)
        when (part.substring(0, eq)) {
            "i" -> p = p.copy(skipIntroS = v.toIntOrNull()?.coerceIn(0, SKIP_INTRO_CHOICES.last()) ?: 0)
            "e" -> p = p.copy(skipEndS = v.toIntOrNull()?.coerceIn(0, SKIP_END_CHOICES.last()) ?: 0)
            "s" -> p = p.copy(speed = parseSpeed(v))
            "t" -> p = p.copy(trimSilence = v.flag())
            "b" -> p = p.copy(voiceBoost = v.flag())
            "l" -> p = p.copy(evenVolume = v.flag())
            "c" -> p = p.copy(clearVoice = v.flag())
            "n" -> p = p.copy(newEpisodes = when (v) {
                "t" -> NewEpisodes.TOP
                "o" -> NewEpisodes.OFF
                else -> NewEpisodes.LIBRARY
            })
        }
    }
    return p
}

/**
 * Anything but "1" or "0" leaves the setting unset rather than forcing it off.
 */
private fun String.flag(): Boolean? = when (this) {
    "1" -> true
    "0" -> false
    else -> null
}

/* A trim only applies to an episode long enough that at least SKIP_MIN_REMAINDER_MS would
 * be left after both trims; shorter episodes run full length. */
private fun ShowPrefs.longEnough(durationMs: Long): Boolean = durationMs > (skipIntroS + skipEndS) * 1000L + SKIP_MIN_REMAINDER_MS

/* The intro skip only moves a fresh play (stored start under INTRO_FRESH_UNDER_MS); a
 * position further in is kept as it is. */
fun introStartMs(p: ShowPrefs, storedStartMs: Long, durationMs: Long?): Long {
    // Example: a 30 s intro skip turns a stored start of 3_000 into 30_000, but leaves 5_000 or
    // more as it is.
    if (p.skipIntroS <= 0 || storedStartMs >= INTRO_FRESH_UNDER_MS) return storedStartMs
    // With a 30 s intro and a 60 s end trim, the episode must be over 150_000 ms.
    if (durationMs == null || !p.longEnough(durationMs)) return storedStartMs
    return p.skipIntroS * 1000L
}

/* The position at which playback should stop to skip the tail, or null when no end trim
 * applies. */
fun endAtMs(p: ShowPrefs, durationMs: Long?): Long? {
    if (p.skipEndS <= 0) return null
    // Example: a 1_800_000 ms episode with a 60 s end trim stops at 1_740_000.
    if (durationMs == null || durationMs <= 0L || !p.longEnough(durationMs)) return null
    return durationMs - p.skipEndS * 1000L
}

// The show's own speed wins over the global one.
fun speedFor(p: ShowPrefs?, globalSpeed: Float): Float = p?.speed ?: globalSpeed

// The show's sound overrides, or null when the show sets none.
fun showSoundOf(p: ShowPrefs?): SoundPrefs? =
    if (p == null || (p.trimSilence == null && p.voiceBoost == null && p.evenVolume == null && p.clearVoice == null)) {
        null
    } else {
        SoundPrefs(p.trimSilence, p.voiceBoost, p.evenVolume, p.clearVoice)
    }
