package com.talsatix.shared.net

/** Settings key for the background network mode. An absent key means [BackgroundNet.UNMETERED_ONLY]. */
const val NET_SETTING_BACKGROUND = "net.background"

/**
 * The download-network gate. It decides from plain booleans supplied by the caller.
 *
 * - [NetKind.MANUAL] is never blocked.
 * - [NetKind.AUTO_DOWNLOAD] is denied on a system-restricted connection (metered or not), and
 *   otherwise allowed iff the connection is unmetered, or the mode is [BackgroundNet.ANY] and we
 *   are not roaming.
 */
class NetPolicy(val mode: BackgroundNet = BackgroundNet.UNMETERED_ONLY) {

    /**
     * constrained defaults to false, so callers that omit it are never blocked for it.
     */
    fun allows(
        kind: NetKind,
        unmetered: Boolean,
        roaming: Boolean,
        constrained: Boolean = false,
    ): Boolean {
        if (!kind.gated) return true
        // Checked before unmetered: a constrained unmetered connection still blocks gated
        // downloads.
        if (constrained) return false
        if (unmetered) return true
        // Metered path: roaming blocks even in ANY mode.
        return mode == BackgroundNet.ANY && !roaming
    }
}
