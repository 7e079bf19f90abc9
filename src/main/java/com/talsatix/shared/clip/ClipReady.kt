package com.talsatix.shared.clip

/** Pre-load depth: one clip ahead normally, two when unmetered. */
fun aheadSlots(unmetered: Boolean): Int = if (unmetered) ClipDrift.AHEAD_UNMETERED else ClipDrift.AHEAD_METERED

/** Whether [code] is the entry's clip; a Home origin never counts. */
fun chosen(code: String, entryCode: String?, from: String): Boolean =
    code == entryCode && from != "HOME"
