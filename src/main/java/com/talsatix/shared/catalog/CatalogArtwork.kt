package com.talsatix.shared.catalog

import com.talsatix.shared.player.MediaUrlScheme
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl

// ── Untrusted-wire rendering gates ───────────────────────────────────────────────────────
//
// Every seam below fails CLOSED to null. Artworks are HTTPS-ONLY: each candidate is parsed
// by the shared parser and ONLY an https URL of at most 2048 characters survives. A
// cleartext/malformed/oversized value is invisible, not upgraded.
private fun httpsOnly(candidate: String): String? {
    val ok = parseSafeMediaUrl(candidate) as? SafeMediaUrlResult.Ok ?: return null
    val url = ok.url ?: return null
    val href = url.href
    if (url.scheme != MediaUrlScheme.HTTPS || href.length > 2048) return null
    return href
}

/**
 * Supplied image URL → an https absolute URL, or null.
 * Only https survives; a relative `/...` path is resolved against [origin].
 * Non-http(s) schemes (`data:`/`javascript:`/…) are invisible.
 */
fun catalogArtwork(raw: String?, origin: String): String? {
    val s = raw?.trim().orEmpty()
    // The raw length is capped here, and the resolved absolute URL is capped again at 2048 in
    // httpsOnly, since adding the origin can push it over.
    if (s.isEmpty() || s.length > 2048) return null
    val absolute = when {
        // This check must stay before the "/" branch, because "//host/x" also starts with "/" and
        // would otherwise be joined onto the origin.
        s.startsWith("//") -> return null          // protocol-relative: rejected
        s.startsWith("/") -> origin.trimEnd('/') + s  // resolved against the trusted origin
        else -> s
    }
    return httpsOnly(absolute)
}

// ── Station logo (id-addressed route + fallback) ─────────────────────────────────────────
//
// A station's OWN valid https logo wins; otherwise the generated logo at
// `/api/stations/logo/{idOrSlug}` is used (null / non-https / off-pattern input fail CLOSED).
// An own logo is paired with the generated route so a failed load can fall back to it.
private val GENERATED_LOGO_REF = Regex("[A-Za-z0-9_-]{1,200}")
private const val MAX_FALLBACKS = 20_000

fun stationGeneratedLogo(idOrSlug: String?, origin: String): String? {
    // Only letters, digits, "_" and "-" (1 to 200 of them) pass, so the value can't add path
    // segments, a query or a fragment to the route. For example, "a/../b" returns null.
    val r = idOrSlug?.trim()?.takeIf { GENERATED_LOGO_REF.matches(it) } ?: return null
    return catalogArtwork("/api/stations/logo/$r", origin)
}

private fun rememberLogoFallback(own: String, generated: String) {
    // At 20,000 entries the whole map is emptied rather than evicting one entry. Earlier pairs
    // then return null from stationLogoFallback until they are registered again.
    if (LOGO_FALLBACKS.size >= MAX_FALLBACKS) LOGO_FALLBACKS.clear()
    LOGO_FALLBACKS[own] = generated
}

private val LOGO_FALLBACKS: MutableMap<String, String> = newConcurrentMap()

/** The station's own valid logo, else the generated one — and the pair is registered. */
fun stationLogo(raw: String?, idOrSlug: String?, origin: String): String? {
    val own = catalogArtwork(raw, origin)
    if (own != null) {
        registerStationLogo(own, idOrSlug, origin)
        return own
    }
    return stationGeneratedLogo(idOrSlug, origin)
}

/** Pair an artwork url with the generated-logo route to retry when it fails. */
fun registerStationLogo(url: String?, idOrSlug: String?, origin: String = "https://radio-app.example") {
    val u = url ?: return
    val generated = stationGeneratedLogo(idOrSlug, origin) ?: return
    // When the own URL already is the generated route, nothing is stored, so a failed load never
    // retries the same URL.
    if (generated != u) rememberLogoFallback(u, generated)
}

/** The generated-logo fallback url for a failed one (null when none was registered). */
fun stationLogoFallback(url: String?): String? = if (url == null) null else LOGO_FALLBACKS[url]
