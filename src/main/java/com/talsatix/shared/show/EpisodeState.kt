/*
 * Models an episode's played state, where only InProgress carries data: a fraction and nullable
 * milliseconds left.
 */
package com.talsatix.shared.show

/** One episode's played state. */
sealed interface EpisodeState {
    data object Unplayed : EpisodeState
    data class InProgress(val fraction: Float, val leftMs: Long?) : EpisodeState
    data object Played : EpisodeState
}
