package com.talsatix.shared.car

/** A car page: its id, title and [sections]. */
data class CarPage(
    val id: String,
    val title: CarText,
    val sections: List<CarSection>,
    /** Optional text for a page without content. */
    val empty: CarText? = null,
)
