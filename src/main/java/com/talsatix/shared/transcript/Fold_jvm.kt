package com.talsatix.shared.transcript

import java.text.Normalizer

internal fun nfdFirst(c: Char): Char {
    // An accented letter decomposes to its base letter in the first code unit
    // of its NFD form; keeping only that unit strips the marks.
    if (c < 'À') return c  // nothing below U+00C0 decomposes
    // Only the first code unit is kept, so the result is always exactly one char per input char.
    val d = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
    return if (d.isEmpty()) c else d[0]
}
