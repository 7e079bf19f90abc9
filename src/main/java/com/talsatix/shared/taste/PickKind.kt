package com.talsatix.shared.taste

/** A like or a nope on a station. */
enum class PickKind { LIKE, NOPE }
