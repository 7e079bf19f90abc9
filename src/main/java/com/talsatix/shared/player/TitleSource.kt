package com.talsatix.shared.player

/** Where a raw title came from. */
enum class TitleSource {
    /**
     * Names the metadata format the raw title was read from.
     */
    ICY,
    ID3,
    VORBIS,
}
