package com.talsatix.shared.sync

/**
 * Builds the `User-Agent` for the sync API: `TalsaTixApp/<version> (<platform>)`.
 *
 * The version is reduced to the first `x.y.z` found in it; anything without one falls back to
 * `0.0.0`, and a platform that isn't in the known set is replaced with `Linux`.
 */
object SyncUserAgent {
    fun build(versionName: String?, platform: String): String {
        // E.g. "v2.4.1-beta" gives "2.4.1", while null, blank or "1.2" give "0.0.0".
        val version =
            versionName?.trim()?.let { numeric.find(it, 0)?.value } ?: "0.0.0"
        val os = if (platform in platforms) platform else "Linux"
        return "TalsaTixApp/$version ($os)"
    }

    private val numeric = Regex("\\d+\\.\\d+\\.\\d+")

    // Platforms passed through as-is; any other falls back to "Linux".
    private val platforms = setOf("Android", "iOS", "Linux", "macOS", "Windows")
}
