package com.talsatix.shared.layout

/** Player chrome: the dock bar, the wide pane, or the now-playing sheet in either form. */
enum class PlayerChrome { NONE, BAR, PANE, NOW_FULL, NOW_WIDE }
