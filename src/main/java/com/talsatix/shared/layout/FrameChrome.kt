package com.talsatix.shared.layout

/** The nav and player chrome picked for a screen at a layout class. */
data class FrameChrome(val nav: NavChrome, val player: PlayerChrome)
