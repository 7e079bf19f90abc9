package com.talsatix.shared.auth

/**
 * What iOS's auth session hands back at its completion (or its cancel): the callback's
 * code+state, or a refusal to return one.
 */
sealed interface IosCallback {
    /**
     * The state travels with the code so it can be compared against PendingFlow's state before the
     * code is redeemed.
     */
    class Code(
        val code: String,
        val state: String,
    ) : IosCallback {
        /** The code is a login credential; diagnostics render the variant, never the value. */
        override fun toString(): String = "Code(redacted)"
    }

    /** The user cancelled the session. */
    data object Cancelled : IosCallback

    /** The session ended without a usable callback. */
    data object Dropped : IosCallback
}
