package com.talsatix.shared.nav

/**
 * This class is file-private, so no other file can build or read one.
 */
private class SiteUrl(val full: String, val path: String, val suffix: String)
