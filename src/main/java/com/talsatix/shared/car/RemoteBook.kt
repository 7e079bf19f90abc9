package com.talsatix.shared.car

/**
 * Audiobooks — what remote NEXT / PREVIOUS does mid-book. CHAPTER (the default)
 * moves to the next / previous chapter item; SKIP skips within the current one.
 */
enum class RemoteBook(val wire: String, val label: CarStr) {
    CHAPTER("CHAPTER",   CarStr.CAR_REMOTE_CHAPTER),
    /**
     * Wire values are stored; renaming one reverts saved choices to CHAPTER.
     */
    SKIP   ("SKIP",      CarStr.CAR_REMOTE_SKIP),
}
