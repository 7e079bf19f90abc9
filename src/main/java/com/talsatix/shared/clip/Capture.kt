package com.talsatix.shared.clip

/**
 * A captured slice covering the alignment window: [levels] is a per-frame
 * level envelope starting at [fromMs].
 */
class Capture(val fromMs: Long, val levels: DoubleArray)
