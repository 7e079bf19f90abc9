package com.talsatix.shared.auth

/** The outcome of one sign-in attempt. */
sealed interface SignInResult {
    /** Signed in: the account is connected. */
    data class SignedIn(val account: SignedInAccount) : SignInResult

    /**
     * Not signed in. [keepFlow] tells whether the pending flow survives the failure.
     *
     * [message] is a localization key, not display text. [secondary], when non-null, is a second key
     * shown with it.
     */
    data class Failed(
        val message: String,
        val secondary: String? = null,
        val keepFlow: Boolean,
    ) : SignInResult

    /** Nothing happened and nothing is shown. */
    data object Dropped : SignInResult

    /**
     * A sign-in that needs the user's confirmation before it replaces the [previous] account;
     * [unsent] is carried along for the prompt.
     */
    data class NeedsConfirm(
        val previous: SignedInAccount,
        val unsent: Long,
        val message: String = "mobile:signIn.otherAccount",
    ) : SignInResult

    /** Dropped because another sign-in or prompt is already in progress. */
    data object Busy : SignInResult

    /** The user said no to the on-screen question. */
    data object Declined : SignInResult
}
