package com.talsatix.shared.video

/** One delayed callback; the returned function cancels it. */
interface VideoClock {
    fun after(ms: Long, run: () -> Unit): () -> Unit
}
