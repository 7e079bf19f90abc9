/*
 * Two chart time windows, each tagged with its wire string.
 */
package com.talsatix.shared.music

enum class ChartWindow(val wire: String) {
    DAY("24h"),
    WEEK("7d"),
}
