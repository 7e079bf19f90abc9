/*
 * Sorts paths into site pages opened in-app, pages that need sign-in first, and public member
 * profiles.
 */
package com.talsatix.shared.nav

/** The site pages the app's web view loads in-app; anything else goes to the browser. */
object InAppSite {
    /** Site roots that load in-app for anyone, signed in or not. */
    val publicRoots: List<String> = listOf("/community", "/about", "/help", "/legal", "/blog")

    private val memberPages: List<String> = listOf("/community/new", "/messages")

    /** A page that needs a signed-in member (sign-in first, then the page). */
    fun isMemberPage(path: String): Boolean =
        memberPages.any { path == it || path.startsWith("$it/") }

    /** `/profile/<user>`: a member's public profile (not `me`, settings or notifications). */
    fun isProfileUser(path: String): Boolean {
        // "/profile/x1/" gives ["profile","x1"]: the trailing slash is trimmed and drop(1) removes
        // the empty segment before the leading slash.
        val segs = path.trimEnd('/').split('/').drop(1)
        return segs.size == 2 && segs[0] == "profile" &&
            segs[1] !in setOf("me", "settings", "notifications") && segs[1].matches(Regex("[A-Za-z0-9_.-]+"))
    }
}
