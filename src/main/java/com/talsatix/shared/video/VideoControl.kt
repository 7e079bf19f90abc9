package com.talsatix.shared.video

/** Leader → video host controls. Absolute intents, never "toggle". A host that ignores a
 *  control simply doesn't apply it. */
sealed interface VideoControl {
    /**
     * Play and Pause are separate absolute intents, so resending either is harmless.
     */
    data object Play : VideoControl
    data object Pause : VideoControl
    /** Player volume as a percentage. */
    data class Volume(val percent: Int) : VideoControl
}
