/*
 * Each constant is a namespace before the colon and a dotted key path after it, so these keys fall
 * into two groups, auth and mobile.
 */
package com.talsatix.shared.auth

/** Catalog keys of the user-facing session messages. */
object SessionMessages {
    const val TRY_AGAIN = "auth:appConnect.tryAgain"

    const val LIMIT_TITLE = "auth:appConnect.limitTitle"
    const val LIMIT_MESSAGE = "auth:appConnect.limitMessage"

    /**
     * These two keys sit under signIn, unlike their auth neighbours under appConnect.
     */
    const val RATE_LIMITED = "auth:signIn.rateLimited"
    const val UNAVAILABLE = "auth:signIn.unavailable"

    const val SIGN_IN_AGAIN = "auth:appConnect.signInAgain"

    const val SUSPENDED = "mobile:account.suspended"
    const val INACTIVE = "mobile:account.inactive"
    const val UPDATE_NEEDED = "mobile:app.updateNeeded"

    const val UNSENT_TITLE = "mobile:signOut.unsentTitle"
    const val UNSENT_MESSAGE = "mobile:signOut.unsentMessage"

    const val REVOKE_PENDING = "mobile:signOut.revokePending"

    const val OTHER_ACCOUNT = "mobile:signIn.otherAccount"
}
