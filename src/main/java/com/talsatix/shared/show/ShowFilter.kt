/*
 * Packs two independent switches, unplayed and downloaded, into four enum values: the getters
 * decode them, of() encodes them back, and each with method changes one switch while keeping the
 * other.
 */
package com.talsatix.shared.show

/** Which list filters are on: unplayed, downloaded, both or none. */
enum class ShowFilter {
    NONE, UNPLAYED, DOWNLOADED, BOTH
    ;
    val unplayed get() = this == UNPLAYED || this == BOTH
    val downloaded get() = this == DOWNLOADED || this == BOTH
    /**
     * For example, DOWNLOADED.withUnplayed(true) calls of(true, true), giving BOTH.
     */
    fun withUnplayed(on: Boolean) = of(on, downloaded)
    fun withDownloaded(on: Boolean) = of(unplayed, on)

    companion object {
        fun of(unplayed: Boolean, downloaded: Boolean): ShowFilter = when {
            unplayed && downloaded -> BOTH
            unplayed -> UNPLAYED
            downloaded -> DOWNLOADED
            else -> NONE
        }
    }
}
