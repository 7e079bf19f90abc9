package com.talsatix.shared.player.titles

/**
 * Derives a station's brand name and flags titles and artists that are just that brand.
 */
internal class StationBrand(name: String) {
    private val pad: String
    private val tokens: Int
    private val compact: String
    private val titles: List<String>

    init {
        val full = normalizeTrack(name)
        var n = full
        val base = stationBaseName(name)
        if (base.isNotEmpty()) n = base
        // Names under three code points leave every field empty, so both checks always return
        // false.
        if (codePointCount(n) < 3) {
            pad = ""; tokens = 0; compact = ""; titles = emptyList()
        } else {
            // Space padding makes contains() match whole words only, so " fm " matches inside "
            // radio fm one " but not inside " fmx ".
            pad = " $n "
            tokens = tokens(n)
            compact = compactForm(n)
            // The full name is also kept when it differs from the base and has at least three code
            // points.
            titles = if (full != n && codePointCount(full) >= 3) listOf(n, full) else listOf(n)
        }
    }

    /**
     * True when this title is exactly the brand (base or full name) or the brand's de-spaced form.
     */
    fun isBrandTitle(t: ArtistKey): Boolean {
        if (pad.isEmpty() || t.pad.isEmpty()) return false
        for (n in titles) if (t.pad == " $n ") return true
        return compact.isNotEmpty() && t.compact == compact
    }

    /** True when [a] is the brand echoed back as the "artist": exact, a de-spaced spelling, or a multi-word part of one containing the other. */
    fun isBrand(a: ArtistKey): Boolean {
        if (pad.isEmpty() || a.pad.isEmpty()) return false
        if (a.pad == pad) return true
        if (compact.isNotEmpty() && a.compact == compact) return true
        // A part must have two or more words to count.
        if (a.tokens >= 2 && pad.contains(a.pad)) return true
        return tokens >= 2 && a.pad.contains(pad)
    }
}
