/*
 * Chart kinds; parseCharts matches wire against the response's kind text.
 */
package com.talsatix.shared.music

enum class ChartKind(val wire: String) {
    SONGS("songs"),
    ARTISTS("artists"),
}
