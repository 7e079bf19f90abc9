/*
 * Remembers when each code was last marked and reports it as marked until ttlMs has passed.
 */
package com.talsatix.shared.clip

// --- Unplayable marks (in-memory, expire after ttlMs) ---
class UnplayableMarks(private val ttlMs: Long = ClipDrift.UNPLAYABLE_TTL_MS) {
    private val at = HashMap<String, Long>()
    fun mark(code: String, nowMs: Long) { at[code] = nowMs }
    fun isMarked(code: String, nowMs: Long): Boolean {
        val t = at[code] ?: return false
        // With ttlMs 1000 and a mark at 0, a check at 999 is true, while a check at 1000 is false
        // and drops the entry.
        return if (nowMs - t < ttlMs) true else { at.remove(code); false }   // lazy expiry
    }
    fun clear(code: String) { at.remove(code) }
}
