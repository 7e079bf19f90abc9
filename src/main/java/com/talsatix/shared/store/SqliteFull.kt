/*
 * Walks a throwable and its cause chain, reporting a full SQLite database by a caller-supplied
 * type test or message text.
 */
package com.talsatix.shared.store

private const val MAX_DEPTH = 8

/** Classify a (possibly wrapped) throwable as a full SQLite database. */
fun isSqliteFull(error: Throwable, isFullType: (Throwable) -> Boolean): Boolean {
    val seen = ArrayList<Throwable>(MAX_DEPTH)
    var current: Throwable? = error
    // Only MAX_DEPTH throwables are checked, so in a ten-deep cause chain the ninth and tenth are
    // never inspected.
    while (current != null && seen.size < MAX_DEPTH) {
        if (seen.any { it === current }) break // cycle
        if (isFullType(current)) return true
        val message = current.message
        // A message naming SQLITE_FULL or either code spelling counts as full.
        if (message != null &&
            (message.contains("SQLITE_FULL") ||
                message.contains("(code 13 ") ||
                message.contains("(code 13)"))
        ) {
            return true
        }
        seen += current
        current = current.cause
    }
    return false
}
