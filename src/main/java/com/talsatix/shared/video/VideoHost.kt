package com.talsatix.shared.video

/** The platform video host: presents a full-screen player for a page URL. */
interface VideoHost {
    /** Present the full-screen player, loading [pageUrl]. [onMessage] carries player→app
     *  messages; [onClosed] fires when the player is dismissed. Returns whether a player is
     *  now showing. */
    fun show(pageUrl: String, onMessage: (String) -> Unit, onClosed: (CloseReason) -> Unit): Boolean

    /** Dismiss the player if one is up. */
    fun close()

    /** Whether the host supports [control]. Default false. */
    val controls: Boolean get() = false

    /** Send a control to the host. Only meaningful when [controls] is true; default is a
     *  no-op. */
    fun control(c: VideoControl) {}
}
