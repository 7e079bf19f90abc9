package com.talsatix.shared.create

import com.talsatix.shared.sources.radiobrowser.RbStation

/**
 * Seed a [StationDraft] from a Radio Browser match, trimming each field and
 * clamping it to its length limit (name and tags ≤ 200; stream and homepage ≤ 2048).
 */
fun suggestDraft(rb: RbStation, base: StationDraft): StationDraft {
    // Over-long URLs are cut, not refused: a 3000-char stream URL keeps its first 2048 chars.
    val stream = rb.streamUrl.trim().take(SUBMIT_MAX_URL)
    // A null homepage becomes an empty string, never null.
    val homepage = (rb.homepage ?: "").trim().take(SUBMIT_MAX_URL)
    return base.copy(
        name = rb.name.trim().take(SUBMIT_MAX_NAME),
        streamUrl = stream,
        website = homepage,
        country = (rb.countryCode ?: "").trim().uppercase(),
        countryName = (rb.country ?: "").trim(),
        // Only the first non-empty tag is kept.
        genre = rb.tags?.split(',')?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }?.take(SUBMIT_MAX_GENRE) ?: "",
    )
}
