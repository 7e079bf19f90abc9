package com.talsatix.shared.auth

/**
 * Outcome of signing out locally.
 */
sealed interface SignOutResult {
    /** Signed out; `revokePending` means the server revoke is still owed. */
    data class Done(val revokePending: Boolean) : SignOutResult

    /** "Sign out anyway?" — [unsent] items are still queued for the account. */
    data class NeedsConfirm(val unsent: Long) : SignOutResult

    /** Busy; retry. */
    data object Busy : SignOutResult

    /** Sign-out could not be carried out. */
    data object Unavailable : SignOutResult
}
