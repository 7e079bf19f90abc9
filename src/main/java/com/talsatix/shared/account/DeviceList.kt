package com.talsatix.shared.account

/** A device list, with an optional limit and the cutoff for signing out other devices. */
data class DeviceList(
    val devices: List<DeviceRow>,
    val limit: Int?,
    val revokeOthersAtMs: Long?,
)
