package com.talsatix.shared.video

/**
 * The inert default for platforms without a video host: [show] declines, so the current
 * audio-only behaviour is preserved exactly.
 */
object BrowserVideoHost : VideoHost {
    /**
     * Declining with false means no video is shown, and neither callback is ever invoked.
     */
    override fun show(pageUrl: String, onMessage: (String) -> Unit, onClosed: (CloseReason) -> Unit): Boolean = false
    override fun close() {}
}
