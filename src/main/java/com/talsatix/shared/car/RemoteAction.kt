package com.talsatix.shared.car

import com.talsatix.shared.player.SkipDir

/** The effect of a remote command, as a value to execute. */
sealed interface RemoteAction {

    /**
     * An absolute playback position in milliseconds, not an offset.
     */
    data class SeekTo(val ms: Long) : RemoteAction

    data class SkipBy(val dir: SkipDir) : RemoteAction

    data class PlayItem(val id: String) : RemoteAction

    data object NextItem : RemoteAction

    data object PreviousItem : RemoteAction

    /** Nothing to execute. */
    data object None : RemoteAction
}
