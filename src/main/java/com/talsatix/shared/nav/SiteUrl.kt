package com.talsatix.shared.nav

/**
 * A site URL split by the web gate; only the gate builds one.
 */
internal class SiteUrl(val full: String, val path: String, val suffix: String)
