package com.talsatix.shared.surf

/** Where the advance window stands. */
enum class AdvancePhase { OFF, IDLE, COUNTING, HELD, WARNING, DUE, KEPT, END }
