package com.talsatix.shared.car

/** A [CarItem] together with its ranking keys. */
internal class Hit(val item: CarItem, val group: Int, val rank: Int, val order: Int)
