@file:JvmName("DevicesModelKt")

package com.talsatix.shared.account

/**
 * Phone vs computer, for the platform icon of a device.
 */
fun deviceKind(platform: String): DeviceKind {
    val p = platform.lowercase()
    // Substring match after lowercasing, so "MacOS" counts; anything unmatched is PHONE.
    val computer = p.contains("web") || p.contains("desktop") || p.contains("mac") ||
        p.contains("windows") || p.contains("linux")
    return if (computer) DeviceKind.COMPUTER else DeviceKind.PHONE
}
