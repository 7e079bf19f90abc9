/*
 * Models a parsed HLS playlist as a master variant list, a media snapshot, or an invalid reason.
 */
package com.talsatix.shared.player.hls

sealed interface HlsParse {
    data class Master(val variants: List<HlsVariant>, val sessionKey: Boolean = false) : HlsParse
    data class Media(val media: HlsMedia) : HlsParse
    data class Invalid(val reason: String) : HlsParse
}
