package com.talsatix.shared.auth

/** The profile a device belongs to. */
data class DeviceOwner(
    val id: String,
    val username: String?,
    val displayName: String?,
    val image: String?,
)
