/*
 * Two-value enum choosing between PAGE and PROFILE, with no other cases.
 */
package com.talsatix.shared.station

enum class StationLeg { PAGE, PROFILE }
