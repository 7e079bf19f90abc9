/*
 * Holds fixed code strings as compile-time constants, split into two groups.
 */
package com.talsatix.shared.auth

/** Closed code vocabularies. */
object DeviceCodes {
    const val REVOKED = "DEVICE_TOKEN_REVOKED"
    const val MALFORMED = "DEVICE_TOKEN_MALFORMED"
    const val SCOPE = "DEVICE_TOKEN_SCOPE"
    const val CONTEXT = "DEVICE_TOKEN_CONTEXT"
    const val UNAVAILABLE = "DEVICE_TOKEN_UNAVAILABLE"
    const val SUSPENDED = "ACCOUNT_SUSPENDED"
    const val INACTIVE = "ACCOUNT_INACTIVE"

    /**
     * Unlike the group above, these two concern device codes and device limits rather than token
     * or account state.
     */
    const val CODE_INVALID = "DEVICE_CODE_INVALID"
    const val LIMIT = "DEVICE_LIMIT"
}
