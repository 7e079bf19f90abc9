package com.talsatix.shared.player

/** The actions a queue row can offer. */
enum class QueueAction { PLAY, PLAY_NEXT, UP, DOWN, REMOVE, DRAG }
