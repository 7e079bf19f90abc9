package com.talsatix.shared.library

import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.store.RecordKind

/**
 * One library row: the record's [kind] and [id], plus its optional presentation fields
 * ([slug], [title], [subtitle], [artwork], [stream]).
 */
data class LibraryRow(
    val kind: RecordKind,
    val id: String,
    val slug: String?,
    val title: String?,
    val subtitle: String?,
    val artwork: String?,
    /** Transport URL, if known. */
    val stream: String? = null,
) {
    /** True for a station whose [id] is a local (device-only) id. */
    val localOnly: Boolean get() = kind == RecordKind.STATION && isRbLocalId(id)
}
