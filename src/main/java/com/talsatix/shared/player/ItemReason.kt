package com.talsatix.shared.player

/**
 * A stable reason an action is not currently available.
 */
enum class ItemReason { SIGN_IN, NOT_AVAILABLE }
