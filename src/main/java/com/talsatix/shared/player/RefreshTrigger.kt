package com.talsatix.shared.player

/** What prompted a refresh attempt. */
enum class RefreshTrigger { START, FAILURE }
