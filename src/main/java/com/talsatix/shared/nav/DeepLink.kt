package com.talsatix.shared.nav

/** The result of validating an inbound deep link. */
sealed interface DeepLink {
    /** Open [screen]; [startAtMs] is an optional start position. */
    data class Open(val screen: Screen, val startAtMs: Long?) : DeepLink

    /** Recognized but no native page; [path] is the web fallback path. */
    data class NotNative(val path: String) : DeepLink

    /** The link was rejected for [reason]. */
    data class Rejected(val reason: RejectReason) : DeepLink
}
