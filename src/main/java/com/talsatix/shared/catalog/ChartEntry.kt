package com.talsatix.shared.catalog

import com.talsatix.shared.nav.Screen

/** A chart row and the screen it opens, or null when it opens none. */
data class ChartEntry(val row: LiveChartRow, val target: Screen? = null)
