/*
 * Pairs the resolved chart kind with the rows parseCharts kept.
 */
package com.talsatix.shared.music

import com.talsatix.shared.catalog.LiveChartRow

data class ChartPage(
    val kind: ChartKind,
    val rows: List<LiveChartRow>,
)
