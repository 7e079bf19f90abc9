package com.talsatix.shared.notify

/** What the alerts check remembers between wakes: the newest item already announced. */
data class AlertsMemory(val lastSeenMs: Long)
