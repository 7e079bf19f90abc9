package com.talsatix.shared.sources

/**
 * Builds the User-Agent: the first x.y.z found in the version name and a known
 * platform name (Linux otherwise).
 */
object SourceUserAgent {
    private val numeric = Regex("""\d+\.\d+\.\d+""")

    private val platforms = setOf("Android", "iOS", "Linux", "macOS", "Windows")

    fun build(versionName: String?, platform: String): String {
        // Null, blank or no x.y.z gives "0.0.0". "v2.10.3-beta" gives "2.10.3".
        val version = versionName?.trim()?.let { numeric.find(it)?.value } ?: "0.0.0"
        // The match is case-sensitive, so "android" becomes Linux.
        val os = if (platform in platforms) platform else "Linux"
        return "SampleApp/$version ($os; +https://sampleapp.example)"
    }
}
