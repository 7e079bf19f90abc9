package com.talsatix.shared.catalog

import java.util.concurrent.ConcurrentHashMap

/** A thread-safe map, backed by a [ConcurrentHashMap]. */
fun <K, V> newConcurrentMap(): MutableMap<K, V> = ConcurrentHashMap()
