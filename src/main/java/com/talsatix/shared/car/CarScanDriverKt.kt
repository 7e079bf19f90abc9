@file:JvmName("CarScanDriverKt")

package com.talsatix.shared.car

/**
 * Picks the feed for the scan: [own] when it contains [current], otherwise
 * [phone].
 */
fun carScanFeed(own: List<String>, current: String?, phone: List<String>): List<String> =
    if (current != null && own.contains(current)) own else phone
