/*
 * A closed set of events reported by playback; every variant carries the session number it belongs
 * to. Being sealed, it lets a when over EngineEvent be exhaustive without an else branch.
 */
package com.talsatix.shared.player

sealed interface EngineEvent {
    val session: Long

    data class Opened(
        override val session: Long,
        val durationMs: Long?,
        val seekable: Boolean,
    ) : EngineEvent

    data class Playing(
        override val session: Long,
    ) : EngineEvent

    data class Buffering(
        override val session: Long,
    ) : EngineEvent

    data class Title(
        override val session: Long,
        val artist: String?,
        val title: String?,
        val raw: String?,
        val source: TitleSource,
    ) : EngineEvent

    data class Seeked(
        override val session: Long,
        val positionMs: Long,
    ) : EngineEvent

    data class Failed(
        override val session: Long,
        val facts: StreamErrorFacts,
    ) : EngineEvent

    /**
     * declared defaults to false, so Ended(session) alone yields an undeclared end.
     */
    data class Ended(
        override val session: Long,
        val declared: Boolean = false,
    ) : EngineEvent
}
