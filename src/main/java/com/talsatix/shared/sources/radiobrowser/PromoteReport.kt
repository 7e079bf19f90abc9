package com.talsatix.shared.sources.radiobrowser

/**
 * Výsledek promote-fáze: kolik se vyřešilo, odeslalo a převzalo, a zda byl běh zastaven.
 */
data class PromoteReport(
    val resolved: Int = 0,
    val sent: Int = 0,
    val adopted: Int = 0,
    val stopped: Boolean = false,
)
