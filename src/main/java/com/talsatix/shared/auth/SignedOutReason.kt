package com.talsatix.shared.auth

/**
 * Why a signed-in session ended.
 */
enum class SignedOutReason {
    /** The session was revoked. */
    REVOKED,
}
