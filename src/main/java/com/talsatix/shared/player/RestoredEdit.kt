/*
 * Edits to a restored list: remove at an index, move from one index to another, or clear.
 */
package com.talsatix.shared.player

sealed interface RestoredEdit {
    data class Remove(val at: Int) : RestoredEdit
    data class Move(val from: Int, val to: Int) : RestoredEdit
    data object Clear : RestoredEdit
}
