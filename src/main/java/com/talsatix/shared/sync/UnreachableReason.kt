package com.talsatix.shared.sync

/** Why the sync endpoint could not be reached. */
enum class UnreachableReason { TIMEOUT, CONNECTION }
