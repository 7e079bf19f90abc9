package com.talsatix.shared.browse

/** One category chip on a network page, with its count. */
data class NetworkCategory(val name: String, val slug: String, val count: Int)
