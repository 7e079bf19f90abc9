package com.talsatix.shared.account

/** One signed-in device. */
data class DeviceRow(
    val id: String,
    val name: String,
    val platform: String,
    val createdAtMs: Long?,
    val lastUsedAtMs: Long?,
    val expiresAtMs: Long?,
    val current: Boolean,
)
