/*
 * Pairs a name with optional artwork text, which may be null.
 */
package com.talsatix.shared.station

data class StationHint(val name: String, val artwork: String?)
