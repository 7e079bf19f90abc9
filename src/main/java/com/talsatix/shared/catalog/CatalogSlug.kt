package com.talsatix.shared.catalog

// An audiobook slug: lower-case letters and digits at both ends, '.', '_', '~' and '-'
// allowed inside, 200 characters at most.
private val BOOK_SLUG = Regex("^[a-z0-9](?:[a-z0-9._~-]{0,198}[a-z0-9])?\$")
/**
 * Equals the longest form BOOK_SLUG accepts, 1 + 198 + 1 characters; unlike it, isCatalogSlug also
 * allows upper case and a trailing '.', '-', '_' or '~'.
 */
private const val MAX_SLUG = 200

/** A catalog slug: 1 to 200 ASCII letters and digits, with '.', '-', '_' and '~' allowed
 ** after the first character, and no `..`. */
fun isCatalogSlug(raw: String): Boolean =
    raw.isNotEmpty() && raw.length <= MAX_SLUG && ".." !in raw && raw.withIndex().all { (i, c) -> c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || (i > 0 && c in ".-_~") }

/** Whether [raw] is a valid audiobook slug. */
fun isBookSlug(raw: String): Boolean = BOOK_SLUG.matches(raw)
