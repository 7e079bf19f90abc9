package com.talsatix.shared.taste

/** Why a preview card shows a station; [code] is the wire value. */
enum class Reason(val code: String) {
    /**
     * Each code is the value sent on the wire, so renaming one changes the payload.
     */
    SAME_MUSIC("same_music"),
    LISTENERS_ALSO("listeners_also"),
    YOUR_TASTE("your_taste"),
    ON_AIR_ARTIST("on_air_artist"),
    RISING("rising"),
    SESSION_LIKE("session_like"),
    EXPLORE("explore"),
}
