/*
 * Describes a country entry with its code, optional region slug and count.
 */
package com.talsatix.shared.browse

data class HubCountry(val name: String, val code: String, val regionSlug: String?, val count: Int)
