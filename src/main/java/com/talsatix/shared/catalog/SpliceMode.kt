package com.talsatix.shared.catalog

/**
 * How a tap manages the queue: replace it, or append to it.
 */
enum class SpliceMode { REPLACE, APPEND }
