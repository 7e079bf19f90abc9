/*
 * How closely a station matched the location; only STATION and CITY show distances, and unknown
 * values read as COUNTRY.
 */
package com.talsatix.shared.nearby

enum class NearbyMatch { STATION, CITY, REGION, COUNTRY }
