/*
 * Immutable value describing a clip: its text, timing in milliseconds, media and parent details
 * with optional Screen targets, playback state and peak list, where only code, title and
 * mediaTitle must be supplied.
 */
package com.talsatix.shared.clip

import com.talsatix.shared.nav.Screen

/**
 * As a data class it compares by value and is changed through copy(); a new field needs a default
 * to keep existing calls that pass only the required fields compiling.
 */
data class ClipPage(
    val code: String,
    val title: String,
    val quote: String? = null,
    val speaker: String? = null,
    val lengthMs: Long = 0L,
    val startMs: Long = 0L,
    val chapter: Boolean = false,
    val mediaTitle: String,
    val mediaTarget: Screen? = null,
    val parentTitle: String? = null,
    val parentArtwork: String? = null,
    val parentTarget: Screen? = null,
    val playback: ClipPlayback = ClipPlayback.NONE,
    val source: ClipSource? = null,
    val tint: Long? = null,
    val peaks: List<Int> = emptyList(),
    val outlineUrl: String? = null,
    val explicit: Boolean = false,
)
