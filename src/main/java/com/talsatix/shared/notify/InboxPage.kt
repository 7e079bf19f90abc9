package com.talsatix.shared.notify

/** One page of the Inbox feed; [count] is the rows the server sent (a short page ends paging). */
data class InboxPage(val items: List<InboxItem>, val count: Int)
