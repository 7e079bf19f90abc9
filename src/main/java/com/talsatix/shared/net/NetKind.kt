package com.talsatix.shared.net

/**
 * Class of network use, for the download gate. [AUTO_DOWNLOAD] is background work and honors the
 * user's setting; [MANUAL] is never blocked.
 */
enum class NetKind(val gated: Boolean) {
    /**
     * gated true sends the request through the constrained, metered and roaming checks.
     */
    AUTO_DOWNLOAD(true),
    MANUAL(false),
}
