package com.talsatix.shared.sources.radiobrowser

/**
 * Odpověď zdroje nese DŮVOD nedostupnosti místo `List?`.
 */
sealed interface RbAnswer {
    /**
     * An empty rows list is still Ok, which is distinct from Unavailable.
     */
    class Ok(val rows: List<RbStation>) : RbAnswer
    class Unavailable(val reason: RbOff) : RbAnswer
}
