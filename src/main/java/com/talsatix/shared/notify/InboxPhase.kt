package com.talsatix.shared.notify

/** What the Inbox sheet renders. */
enum class InboxPhase { LOADING, READY, OFFLINE, ERROR }
