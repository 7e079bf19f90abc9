package com.talsatix.shared.player

/** The inputs that decide which sections the Now view shows for [target]. */
data class NowSectionInput(
    val target: NowInfoTarget?,
    val onAir: Boolean = false,
    val recent: Boolean = false,
    val station: Boolean = false,
    val episode: Boolean = false,
    val description: Boolean = false,
    val book: Boolean = false,
    val chapters: Boolean = false,
    val bottomGoTo: Boolean = false,
    val failed: Boolean = false,
    val anyValue: Boolean = false,
    val related: Boolean = false,
)
