/*
 * Provides wall-clock milliseconds and a blocking thread sleep for the JVM.
 */
package com.talsatix.shared.platform

// JVM actual.

fun ocNowMs(): Long = System.currentTimeMillis()

fun ocSleepMs(ms: Long) {
    Thread.sleep(ms)
}
