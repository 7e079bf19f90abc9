package com.talsatix.shared.radioguide

/**
 * A guide line: start/end are minutes-in-day; `zone` is the zone the minutes are in.
 */
data class GuideEntry(
    val id: String,
    val startMin: Int,
    val endMin: Int,
    val zone: String,
    val show: GuideShow,
)
