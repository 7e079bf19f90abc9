package com.talsatix.shared.rating

/** Binary thumbs display state. */
enum class ThumbState {
    NONE, UP, DOWN;

    /** The v2 score this state writes; [NONE] clears. */
    fun toScore(): Int? = when (this) {
        UP -> UP_SCORE
        DOWN -> DOWN_SCORE
        NONE -> null
    }

    companion object {
        /**
         * Both scores fall inside the fromScore groups, so UP and DOWN survive a write and read
         * round trip.
         */
        const val UP_SCORE = 5
        const val DOWN_SCORE = 1

        /**
         * Display grouping: 4–5 -> [UP], 1–2 -> [DOWN], anything else (including 3 and null) -> [NONE].
         */
        fun fromScore(score: Int?): ThumbState = when (score) {
            // A stored 3 shows as NONE.
            4, 5 -> UP
            1, 2 -> DOWN
            else -> NONE
        }
    }
}
