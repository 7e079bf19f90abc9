package com.talsatix.shared.library

/**
 * Result of a tolerant decoder: the decoded [value] and whether the input was
 * [corrupt].
 */
data class Decoded<T>(val value: T, val corrupt: Boolean)
