package com.talsatix.shared.browse

import kotlinx.serialization.json.JsonObject

/** One page slice of a listing. */
internal class Window(
    val items: List<JsonObject>,
    val total: Int,
    val page: Int,
    val hasNext: Boolean,
)
