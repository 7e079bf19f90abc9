/*
 * Holds a display-ready distance; when under is true, value is 1.0, meaning below one shown unit.
 */
package com.talsatix.shared.nearby

data class DistanceReading(val under: Boolean, val value: Double, val miles: Boolean)
