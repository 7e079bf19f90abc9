package com.talsatix.shared.platform

// JVM actual.

actual fun ocNowMs(): Long = System.currentTimeMillis()

actual fun ocSleepMs(ms: Long) {
    Thread.sleep(ms)
}
