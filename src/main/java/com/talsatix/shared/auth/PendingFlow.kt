package com.talsatix.shared.auth

/**
 * The in-flight PKCE bundle for one installation.
 *
 * The `verifier` is a bearer secret (the code is useless without it), so `toString` never
 * renders the bundle.
 */
class PendingFlow(
    val verifier: String,
    /** Compared against the callback's state before redemption. */
    val state: String,
    val createdAtMs: Long,
) {
    /**
     * Even state and createdAtMs are hidden, so logging the bundle can never expose the verifier.
     */
    override fun toString(): String = "PendingFlow(redacted)"
}
