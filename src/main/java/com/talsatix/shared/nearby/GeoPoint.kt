package com.talsatix.shared.nearby

/** A coordinate, normally rounded to 2 dp. */
data class GeoPoint(val lat: Double, val lng: Double)
