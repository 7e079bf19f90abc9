/*
 * Which location basis the server used for a nearby window; an unknown value rejects the window.
 */
package com.talsatix.shared.nearby

enum class NearbyBasis { POINT, IP, COUNTRY, NONE }
