package com.talsatix.shared.layout

/** Whether the current screen shows video full-bleed, inline, or not at all; used by [frameChrome]. */
enum class VideoMode { NONE, INLINE, FULL }
