package com.talsatix.shared.sync

/** How many recent history entries a history pull asks for. */
const val HISTORY_PULL_LIMIT = 100
