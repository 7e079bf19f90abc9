package com.talsatix.shared.layout

/** The nav chrome a screen gets. */
enum class NavChrome { TAB_BAR, RAIL_ICONS, RAIL_LABELS, NONE }
