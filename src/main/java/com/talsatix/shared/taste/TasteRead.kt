package com.talsatix.shared.taste

/** Result of reading the stored taste: nothing stored, unreadable data, or a decoded taste. */
sealed interface TasteRead {
    data object Empty : TasteRead

    /**
     * Kept apart from Empty so callers can tell unreadable data from none.
     */
    data object Bad : TasteRead

    data class Ok(val taste: DeviceTaste) : TasteRead
}
