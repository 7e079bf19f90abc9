/*
 * Holds one related station's slug, name, optional logo (null by default) and meta text.
 */
package com.talsatix.shared.station

data class RelatedStation(val slug: String, val name: String, val logo: String? = null, val meta: String)
