/*
 * Receives player events, such as position edges, playing state, playlist and item changes,
 * failures and log lines. Six members have no default body; most others do nothing by default.
 */
package com.talsatix.shared.player

interface PlayerHooks {
    fun resumeAt(item: PlayableItem, done: (Long?) -> Unit)
    fun positionEdge(edge: PositionEdge, item: PlayableItem?, positionMs: Long, durationMs: Long?, naturalEnd: Boolean)
    fun isPlaying(on: Boolean)
    fun playlistChanged(items: List<PlayableItem>)
    fun itemChanged(item: PlayableItem)
    fun itemEnded(item: PlayableItem) {}
    /**
     * By default an on-demand failure gives up at once, without a retry.
     */
    fun onDemandFailed(item: PlayableItem, failure: StreamFailure, positionMs: Long, giveUp: () -> Unit) {
        giveUp()
    }
    fun liveFailed(item: PlayableItem, failure: StreamFailure, attempt: Int) {}
    fun speedChanged(speed: Float) {}
    fun titleRulesOn(): Boolean = true
    fun songArtChanged() {}
    fun log(line: String)
}
