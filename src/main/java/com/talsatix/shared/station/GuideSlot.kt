package com.talsatix.shared.station

/**
 * One show slot from the station's guide.
 */
data class GuideSlot(
    val showId: String,
    val name: String,
    val day: Int,
    val date: String?,
    val startMin: Int,
    val endMin: Int,
)
