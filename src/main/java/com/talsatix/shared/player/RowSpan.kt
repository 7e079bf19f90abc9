/*
 * Records a row index with its top and bottom float coordinates.
 */
package com.talsatix.shared.player

data class RowSpan(
    val index: Int,
    val top: Float,
    val bottom: Float,
)
