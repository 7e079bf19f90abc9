package com.talsatix.shared.radioguide

/** A weekday's entries: 0=Mon … 6=Sun. */
data class GuideDay(val day: Int, val entries: List<GuideEntry>)
