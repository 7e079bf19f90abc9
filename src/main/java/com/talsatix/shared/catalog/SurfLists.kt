package com.talsatix.shared.catalog

/**
 * Listas de exclusión del surf: exclude, nope y skip.
 */

data class SurfLists(val exclude: List<String>, val nope: List<String>, val skip: Set<String>)
