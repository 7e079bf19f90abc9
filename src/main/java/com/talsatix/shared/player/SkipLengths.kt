package com.talsatix.shared.player

/**
 * Both skip lengths for one moment, read as a pair, in seconds.
 */
data class SkipLengths(val back: Int = SKIP_BACK_DEFAULT, val forward: Int = SKIP_FORWARD_DEFAULT)
