package com.talsatix.shared.catalog

/**
 * A time split into hours and minutes.
 *
 * @property h hours
 * @property m minutes
 */
data class HoursMinutes(val h: Int, val m: Int)
