package com.talsatix.shared.clip

/**
 * Result of aligning a captured live-stream signal against the stored clip.
 *
 * [offsetMs]: the alignment offset in milliseconds.
 * [ncc]: normalized cross-correlation peak.
 */
data class Alignment(val offsetMs: Long, val ncc: Double)
