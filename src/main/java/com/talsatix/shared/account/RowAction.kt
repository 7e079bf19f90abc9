package com.talsatix.shared.account

/** What tapping an account row means; the host only performs it. */
sealed interface RowAction {
    data class Edit(val field: ProfileField) : RowAction
    data object Preferences : RowAction
    data object Devices : RowAction
    /** A server-owned page at [path]. */
    data class Site(val path: String) : RowAction
}
