package com.talsatix.shared.player

/** Where counted listening time goes, and the playing signal alongside it. */
interface ListenSink {
    /** The listening counted so far for this listen ([seconds] of it); [ended] marks the final record. */
    fun beat(listenId: String, stationId: String, startedAtMs: Long, seconds: Long, ended: Boolean)

    /** The session entered (true) or left (false) the playing state. */
    fun playing(on: Boolean)
}
