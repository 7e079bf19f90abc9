package com.talsatix.shared.auth

/**
 * A successful code⇄token exchange: the token, the device, and the account owner.
 *
 * Carries a bearer credential: `toString` never renders it.
 */
class Exchanged(
    val token: DeviceToken,
    val device: DeviceInfo,
    val user: DeviceOwner,
) {
    /**
     * The token is replaced by a fixed word. Device and user render through their own toString.
     */
    override fun toString(): String = "Exchanged(token=redacted, device=$device, user=$user)"
}
