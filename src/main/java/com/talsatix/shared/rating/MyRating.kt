package com.talsatix.shared.rating

/** A song's current-user rating: a score plus when it was set. */
data class MyRating(val score: Int, val ratedAt: String)
