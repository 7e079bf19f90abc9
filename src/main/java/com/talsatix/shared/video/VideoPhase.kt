package com.talsatix.shared.video

/** The remote's phase readout, driven by the [VideoEvent]s the host reports. */
enum class VideoPhase { LOADING, PLAYING, PAUSED, BUFFERING, ENDED, PLAY_PROMPT }
