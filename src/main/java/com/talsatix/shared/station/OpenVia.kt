package com.talsatix.shared.station

/** How the station's row was matched. */
enum class OpenVia { ROW, LOOKUP, PLAYING }
