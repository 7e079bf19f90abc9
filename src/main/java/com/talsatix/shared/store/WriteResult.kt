/*
 * Enumerates the five outcomes a store write can report to its caller.
 */
package com.talsatix.shared.store

public enum class WriteResult {
    COMMITTED,

    HELD_IN_MEMORY,

    DROPPED,

    REFUSED_DISK_FULL,

    REFUSED_BUSY,
}
