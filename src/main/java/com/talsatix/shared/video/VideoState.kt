/*
 * Lists the four states a video session can be in; Open tracks the playback phase, and Failed
 * records why loading failed.
 */
package com.talsatix.shared.video

sealed interface VideoState {
    data object Idle : VideoState

    data class Open(val id: String, val phase: VideoPhase) : VideoState

    data class Failed(val id: String, val kind: FailKind) : VideoState

    data class HandedOff(val id: String) : VideoState
}
