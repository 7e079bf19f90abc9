package com.talsatix.shared.layout

/** How a screen lives in the shell. */
enum class Placement { BROWSE, DETAIL, BARE }
