package com.talsatix.shared.sync

/** Reachability together with the time, in milliseconds, it has been held since. */
data class ConnectionState(val reachability: Reachability, val sinceMs: Long)
