/*
 * Facet value whose label defaults to the value; count optional.
 */
package com.talsatix.shared.search

data class Facet(val value: String, val label: String = value, val count: Int? = null)
