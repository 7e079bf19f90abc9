package com.talsatix.shared.player

/** Snap lifecycle. */
enum class SnapState { IDLE, BUFFERING, READY, ENDED }
