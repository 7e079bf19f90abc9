package com.talsatix.shared.clip

/**
 * The native outline: the clip's reference envelope plus its spectral-frame count.
 */
class ClipOutline(
    val envelope: ReferenceEnvelope,
    val spectrumFrames: Int,
)
