package com.talsatix.shared.player

/** Outcome of a tap on the chapter list. */
sealed interface ChapterTap {
    /** No chapter action. */
    data object None : ChapterTap

    /** Start the chapter at [index]. */
    data class Start(
        val index: Int,
    ) : ChapterTap

    /** Jump to the chapter at [index]. */
    data class Jump(
        val index: Int,
    ) : ChapterTap
}
