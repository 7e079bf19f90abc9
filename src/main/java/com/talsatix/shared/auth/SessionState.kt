package com.talsatix.shared.auth

/** The session's current state. */
sealed interface SessionState {
    /**
     * Carries the stored account metadata read back from the account record.
     */
    data class SignedIn(
        val account: SignedInAccount,
    ) : SessionState

    /** Signed out, with an optional [reason]. */
    data class SignedOut(
        val reason: SignedOutReason?,
    ) : SessionState

    /** The credential could not be read this attempt ([TokenRead.Unavailable]); not signed out. */
    data object Unavailable : SessionState
}
