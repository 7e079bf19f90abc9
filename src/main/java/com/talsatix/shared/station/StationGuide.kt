package com.talsatix.shared.station

data class StationGuide(val zone: String?, val slots: List<GuideSlot>) {
    /**
     * Shared value for a missing guide, with no zone and no slots.
     */
    companion object { val EMPTY = StationGuide(null, emptyList()) }
}
