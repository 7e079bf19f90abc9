package com.talsatix.shared.sync

/** The play queue on the wire. */
data class WireQueue(val items: List<WireItem>, val changedAtMs: Long?)
