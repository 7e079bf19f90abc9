package com.talsatix.shared.browse

/** One hub row, with its count. */
data class HubRow(val key: String, val name: String, val count: Int)
