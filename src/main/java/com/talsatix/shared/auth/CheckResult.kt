package com.talsatix.shared.auth

/**
 * The outcome of checking one account's session.
 */
sealed interface CheckResult {
    /** Healthy — carries the account. */
    data class Ok(val account: SignedInAccount) : CheckResult

    /** Session revoked. */
    data object Revoked : CheckResult

    /** A message to show for this account. */
    data class Notice(val message: String) : CheckResult

    /** Nothing to report. */
    data object Silent : CheckResult
}
