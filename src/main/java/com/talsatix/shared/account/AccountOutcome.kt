package com.talsatix.shared.account

/** The outcome of an account read or write. */
sealed interface AccountOutcome {
    /** Applied; [profile] is the refreshed snapshot, when there is one. */
    data class Done(val profile: Profile?) : AccountOutcome

    /**
     * Payload-free outcomes are singletons. Because the interface is sealed, a when over it must
     * be exhaustive, so a new outcome breaks those whens until it is handled.
     */
    data object Invalid : AccountOutcome
    data object Taken : AccountOutcome
    data object Unavailable : AccountOutcome

    /** Change not yet allowed; [nextChangeAt] is the next allowed time, when given. */
    data class Cooldown(val nextChangeAt: String?) : AccountOutcome
    data object Conflict : AccountOutcome
    data object TooLarge : AccountOutcome
    data object Unsupported : AccountOutcome

    /** Limited, with an optional number of [seconds]. */
    data class Limited(val seconds: Int?) : AccountOutcome
    data object NotAvailable : AccountOutcome
    data object Paused : AccountOutcome
    data object Failed : AccountOutcome
    data object Offline : AccountOutcome
}
