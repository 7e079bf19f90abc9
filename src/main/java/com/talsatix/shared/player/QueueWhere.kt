package com.talsatix.shared.player

/** Where a picked/added item lands in the app playlist. */
enum class QueueWhere { NEXT, END }
