package com.talsatix.shared.video

/** The external audio that is paused while video plays. */
interface VideoAudio {
    val isPlaying: Boolean

    fun pause()
    fun resume()
}
