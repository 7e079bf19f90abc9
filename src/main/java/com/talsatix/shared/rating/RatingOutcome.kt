package com.talsatix.shared.rating

/**
 * Outcome of a rating write. The flow layer decides how to recover from each case.
 */
sealed interface RatingOutcome {
    /** The write went through; carries the resulting rating, or null when none remained. */
    data class Done(val rating: MyRating?) : RatingOutcome
    /** The session is signed out. */
    data object SignedOut : RatingOutcome
    /** Ratings are not available. */
    data object NotAvailable : RatingOutcome
    /** The song is not known. */
    data object NotFound : RatingOutcome
    /** A concurrent write moved the row; carries the current rating so the cache reconciles. */
    data class Conflict(val current: MyRating?) : RatingOutcome
    /** Rate-limited; carries the wait in seconds when known. */
    data class Limited(val seconds: Int?) : RatingOutcome
    /** The service is down. */
    data object Unavailable : RatingOutcome
    /** Anything else. */
    data object Failed : RatingOutcome
    /** No transport. */
    data object Offline : RatingOutcome
}
