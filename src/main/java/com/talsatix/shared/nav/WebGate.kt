package com.talsatix.shared.nav

import com.talsatix.shared.auth.SignInFlow
import com.talsatix.shared.community.PostPhotoPaths

private const val MAX_URL = 2048
private const val MAX_QUERY = 200
private const val CHALLENGE_ROOT = "cdn-cgi"
internal const val SITE_HOST = "radio-site.example"

private val browserRoots = setOf(
    "auth", "app", "profile", "studio", "admin", "api", "library", "favorites",
    "submit-station", "station-invitations", "tv", "embed",
)

/** The tab section a site path shows, or null when it has none. */
fun siteSectionOf(path: String, suffix: String = ""): SiteSection? =
    when (path.substringBefore('#').substringBefore('?').trimEnd('/').ifEmpty { "/" }) {
        "/" -> SiteSection.TabRoot(Tab.WAVES)
        "/search" -> SiteSection.Search(searchQuery(suffix))
        "/audiobooks" -> SiteSection.Hub(Screen.AudiobookHub)
        "/podcast" -> SiteSection.Hub(Screen.PodcastHub)
        "/radio" -> SiteSection.Hub(Screen.Radio)
        "/library", "/favorites" -> SiteSection.TabRoot(Tab.LIBRARY)
        "/profile", "/profile/me" -> SiteSection.TabRoot(Tab.YOU)
        else -> null
    }

/** The decoded, trimmed `q` parameter, capped at [MAX_QUERY]; null when blank. */
private fun searchQuery(suffix: String): String? =
    suffix.substringBefore('#').substringAfter('?', "")
        .split('&').firstOrNull { it.startsWith("q=") }
        ?.substringAfter('=')
        ?.let { decodeSegment(it.replace('+', ' ')) }
        ?.trim()
        ?.take(MAX_QUERY)
        ?.takeIf { it.isNotEmpty() }

val webPageRoots: List<String> get() = InAppSite.publicRoots

private fun unsafe(url: String): Boolean =
    url.length > MAX_URL || url.any { it <= ' ' || it == '\u007f' }

/** Splits `scheme://authority/tail`; null when the scheme isn't followed by `//`. */
private fun splitAuthority(url: String): Triple<String, String, String>? {
    val scheme = url.substringBefore(':', missingDelimiterValue = "").lowercase()
    val rest = url.substringAfter(':', missingDelimiterValue = "")
    if (!rest.startsWith("//")) return null
    val after = rest.drop(2)
    // '\\' also ends the authority, so "site\x" yields authority "site" and tail "\x" instead of a
    // longer host.
    val stop = after.indexOfAny(charArrayOf('/', '\\', '?', '#')).let { if (it < 0) after.length else it }
    return Triple(scheme, after.substring(0, stop), after.substring(stop))
}

/** Exactly the site host (optionally with :443), no subdomains or userinfo. */
private fun isSiteAuthority(authority: String): Boolean =
    authority.lowercase() == SITE_HOST || authority.lowercase() == "$SITE_HOST:443"

private fun siteUrlOf(url: String): SiteUrl? {
    val (scheme, authority, tail) = splitAuthority(url) ?: return null
    if ((scheme != "https" && scheme != "http") || !isSiteAuthority(authority)) return null
    // A backslash ends the authority in splitAuthority, so one in the tail makes this no site URL;
    // decideWeb then treats it as any other host.
    if (tail.contains('\\')) return null
    val end = tail.indexOfAny(charArrayOf('?', '#')).let { if (it < 0) tail.length else it }
    val rawPath = tail.substring(0, end).ifEmpty { "/" }
    val suffix = tail.substring(end)
    // A leading locale segment is dropped from the path.
    val path = stripLocale(rawPath)
    // SiteUrl.full is always origin-normalized (https + bare site host),
    // never the authored scheme/host/port.
    return SiteUrl("https://$SITE_HOST$tail", path, suffix)
}

private fun stripLocale(path: String): String {
    val head = path.removePrefix("/").substringBefore('/')
    // Only the first segment is checked. "/<locale>" becomes "/" and "/<locale>/radio" becomes
    // "/radio".
    if (head !in SignInFlow.LOCALES) return path
    return path.removePrefix("/$head").ifEmpty { "/" }
}

fun sitePathOf(url: String): String? {
    if (unsafe(url)) return null
    val site = siteUrlOf(url) ?: return null
    // Keeps the fragment, drops the query.
    return site.path + if (site.suffix.contains('#')) "#" + site.suffix.substringAfter('#') else ""
}

fun foldCommunityNotice(path: String): String =
    if (path == "/community/notices" || path.startsWith("/community/notices/")) "/community" else path

private fun nativeForPageLink(path: String): Screen? {
    // Trailing slashes are trimmed, so "/profile/settings/" matches too.
    val clean = path.substringBefore('#').substringBefore('?').trimEnd('/')
    return when {
        clean == "/profile/settings/devices" -> Screen.Devices
        clean == "/profile/settings" || clean.startsWith("/profile/settings/") -> Screen.Account
        clean == "/notifications" || clean == "/profile/notifications" -> Screen.Notifications
        else -> null
    }
}

/** The raw value of query parameter [name] in [suffix], or null. */
private fun queryParam(suffix: String, name: String): String? {
    val query = suffix.substringBefore('#').substringAfter('?', "")
    if (query.isEmpty()) return null
    // The first matching pair wins on duplicates. The value is still percent-encoded.
    return query.split('&').firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
}

private fun photoPick(site: SiteUrl): WebDecision {
    // Only one digit from 1 to 4 is accepted, so "01", "+1" and "5" are refused.
    val slot = queryParam(site.suffix, "slots")?.takeIf { it.length == 1 }?.toIntOrNull()?.takeIf { it in 1..4 }
    val key = queryParam(site.suffix, "key")?.takeIf { PostPhotoPaths.validKey(it) }
    return if (slot != null && key != null) WebDecision.PhotoPick(slot, key) else WebDecision.Refuse
}

/** Decides `/auth/sign-in`: a same-site callback that loads a member page
 *  becomes [WebDecision.SignIn]; any other callback falls back onto [browser]. */
private fun signInDecision(site: SiteUrl, browser: WebDecision): WebDecision {
    val callback = queryParam(site.suffix, "callbackUrl")
        ?: return WebDecision.SignIn(null) // no callback
    // A callback that fails to decode opens the sign-in page in the browser.
    val decoded = decodeSegment(callback) ?: return browser
    // Relative or same-origin https only.
    val absolute = if (decoded.startsWith("/") && !decoded.startsWith("//")) {
        "https://$SITE_HOST$decoded"
    } else if (decoded.startsWith("https://$SITE_HOST/")) {
        decoded
    } else {
        return browser
    }
    // The absolute callback goes back through decideWeb with every check. Only a Load counts, so a
    // Native, Section or nested sign-in callback falls back onto browser.
    val decision = decideWeb(absolute, mainFrame = true)
    if (decision !is WebDecision.Load) return browser
    val path = sitePathOf(decision.url) ?: return browser
    return if (InAppSite.isMemberPage(path)) WebDecision.SignIn(decision.url) else browser
}

private fun isSubframeAllowed(url: String): Boolean {
    val lower = url.lowercase()
    // Blank and srcdoc frames are allowed. So is any https host, on-site or not.
    if (lower == "about:blank" || lower == "about:srcdoc") return true
    val (scheme, authority, _) = splitAuthority(url) ?: return false
    return scheme == "https" && authority.isNotEmpty()
}

/**
 * Decides where [url] opens. [mainFrame]=true → a top-level navigation;
 * false → a document inside a loaded page.
 */
fun decideWeb(url: String, mainFrame: Boolean): WebDecision {
    if (unsafe(url)) return WebDecision.Refuse
    if (!mainFrame) {
        return if (isSubframeAllowed(url)) WebDecision.AllowSubframe else WebDecision.Refuse
    }

    val scheme = url.substringBefore(':', missingDelimiterValue = "").lowercase()
    // Handed to the system before the http/https check would refuse them.
    if (scheme == "mailto" || scheme == "tel") return WebDecision.System(url)
    if (scheme != "http" && scheme != "https") return WebDecision.Refuse

    // A URL with no "//" after the scheme, or plain http off-site, is refused.
    val site = siteUrlOf(url) ?: run {
        val (_, authority, _) = splitAuthority(url) ?: return WebDecision.Refuse
        // Any other non-empty https host opens in the browser.
        return if (scheme == "https" && authority.isNotEmpty()) WebDecision.Browser(url)
        else WebDecision.Refuse
    }
    // Every off-shape site URL degrades to the system browser, never the
    // WebView: `//host` is a network-path reference that resolves against
    // the current document, and a percent-escaped dot segment or separator
    // survives unnormalized matching.
    val browser = WebDecision.Browser(site.full)
    // A path starting "//" would be read as a network-path reference, so it is never loaded.
    if (site.path.startsWith("//")) return browser
    val segments = site.path.removePrefix("/").split('/')
    if (segments.any { it == "." || it == ".." }) return browser
    val lowerPath = site.path.lowercase()
    // Checked on the lowercased path, so "%2E%2E" and "%5C" are caught as well as "%2e%2e".
    if (lowerPath.contains("%2e") || lowerPath.contains("%2f") ||
        lowerPath.contains("%5c")
    ) return browser

    // split always returns at least one element. For "/" the root is "".
    val root = segments.first()
    // This gets path plus query and fragment, and it is tried before all other routes.
    screenForSitePath(site.path + site.suffix)?.let { return WebDecision.Native(it) }

    // The photo-picker link carries its slot count and key in the query.
    if (root == "community" && site.path.trimEnd('/') == "/community/app/photos") return photoPick(site)

    // Settings and notification pages open their native screens.
    nativeForPageLink(site.path)?.let { return WebDecision.Native(it) }

    // Hubs and tab roots map to a section.
    siteSectionOf(site.path, site.suffix)?.let { return WebDecision.Section(it) }

    // The sign-in page is decided by its callbackUrl.
    if (root == "auth" && site.path.trimEnd('/') == "/auth/sign-in") return signInDecision(site, browser)

    // This has to run before browserRoots, which also lists "profile".
    if (root == "profile" && InAppSite.isProfileUser(site.path)) return WebDecision.Load(site.full)

    return when {
        // Browser roots win over the public and member allowlists below.
        browserRoots.contains(root) || root.startsWith("claim") || root.startsWith("@") -> browser
        root == CHALLENGE_ROOT -> WebDecision.Load(site.full)
        else -> {
            // Community notice paths fold onto /community before the
            // public/member allowlists.
            val shelf = foldCommunityNotice(site.path)
            if (shelf != site.path) WebDecision.Load("https://$SITE_HOST$shelf")
            else if (InAppSite.isMemberPage(site.path) ||
                InAppSite.publicRoots.any { it.removePrefix("/") == root }
            ) {
                WebDecision.Load(site.full)
            } else {
                browser
            }
        }
    }
}
