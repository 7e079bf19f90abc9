package com.talsatix.shared.store

/**
 * Counts of what signing in would move to the account.
 */
data class GuestOffer(val stations: Int, val podcasts: Int, val books: Int)
