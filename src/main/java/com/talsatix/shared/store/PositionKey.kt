package com.talsatix.shared.store

/** Identifies a stored position by record [kind] and [id]. */
data class PositionKey(val kind: RecordKind, val id: RecordId)
