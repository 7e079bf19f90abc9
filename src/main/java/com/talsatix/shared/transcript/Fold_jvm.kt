package com.talsatix.shared.transcript

import java.text.Normalizer

internal fun nfdFirst(c: Char, marksOnly: Boolean = false): Char {
    // An accented letter decomposes to its base letter in the first code unit
    // of its NFD form; keeping only that unit strips the marks.
    if (c < 'À') return c  // nothing below U+00C0 decomposes
    // Only the first code unit is kept, so the result is always exactly one char per input char.
    val d = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
    // With [marksOnly], a char that decomposes into more than marks (a Hangul syllable into its
    // jamo) stays whole; the station index keeps the fold its stored entries were written with.
    return if (d.isEmpty() || marksOnly && d.drop(1).any { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }) c else d[0]
}
