package com.talsatix.shared.catalog

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.pathSegment
import com.talsatix.shared.taste.TASTE_SLUG
import com.talsatix.shared.taste.isArtistKey

/** Settings key of the home wave preference. */
const val HOME_WAVE_SETTING = "home.wave"

/** The one locale every catalog surface is keyed under. */
const val CATALOG_LOCALE = "*"

/** Freshness window of a catalog screen: two minutes. */
const val CATALOG_FRESH_MS = 120_000L

/** Freshness window of the chart week snapshot: six hours. */
const val CHART_WEEK_FRESH_MS = 6 * 60 * 60_000L

/** Cooldown after a failed catalog request before it is fired again. */
const val CATALOG_RETRY_MS = 30_000L

/** The surf wave used when none is given, and the per-request card limit of the surf leg. */
private const val SURF_FALLBACK_WAVE = "pulse"
private const val MAX_SURF_LIMIT = 12

/** Ids sent as query params: 1 to 64 printable ASCII characters. */
private val QUERY_ID = Regex("^[\\x21-\\x7e]{1,64}\$")

/** A two-letter upper-case country code. */
private val COUNTRY_CODE = Regex("^[A-Z]{2}\$")

/** Cache key of a catalog screen: `home.page`, `home.clips`, `surf.<wave>` (no wave maps
 ** to `surf.pulse`) and `book`. */
fun screenKey(leg: CatalogLeg, wave: String? = null): String = when (leg) {
    CatalogLeg.HOME_PAGE -> "home.page"
    CatalogLeg.CLIPS -> "home.clips"
    // Only a null wave falls back; an empty wave gives the key "surf.".
    CatalogLeg.SURF -> "surf.${wave ?: SURF_FALLBACK_WAVE}"
    CatalogLeg.BOOK -> "book"
}

// A catalog GET; the flag marks requests made for an account other than the device.
fun catalogGet(path: String, etag: String?, account: AccountId = AccountId.DEVICE): SyncRequest =
    SyncRequest(account, "GET", path, null, etag, account != AccountId.DEVICE)

// The whole home page in one request.
fun homePageRequest(etag: String?): SyncRequest = catalogGet("/api/v2/home/page", etag)

// The popular soundbites, twelve at most.
fun clipsRequest(etag: String?): SyncRequest = catalogGet("/api/v2/soundbites/popular?limit=12", etag)

// The page of one audiobook.
// The slug is encoded as a path segment: an unencoded '/' or '?' would target another route.
fun bookPageRequest(slug: String): SyncRequest = catalogGet("/api/v2/audiobooks/${pathSegment(slug)}/page", null)

// Preview of a wave: three cards from discover/next, personalized by genres, artists
// and country, without seeds.
fun previewRequest(wave: String, artists: List<String>, genres: List<String>, country: String? = null): SyncRequest {
    val path = buildString {
        append("/api/v2/discover/next?intent=").append(pathSegment(wave)).append("&limit=3")
        // Seeds are passed empty, so a preview never carries a seeds param.
        taste(seeds = emptyList(), genres = genres, artists = artists, country = country)
    }
    return catalogGet(path, null)
}

/** Caps on the taste params of one request. */
private const val MAX_TASTE_SEEDS = 10
/**
 * Genres get the tightest cap: five, against ten for seeds and artists.
 */
private const val MAX_TASTE_QUERY_GENRES = 5
private const val MAX_TASTE_QUERY_ARTISTS = 10

// A valid two-letter country code or "auto"; anything else sends no country.
private fun countryParam(country: String?): String? {
    if (country == null) return null
    // No normalising is done: "us" or "AUTO" sends no country, while "US" and "auto" are sent as
    // given.
    return if (COUNTRY_CODE.matches(country) || country == "auto") country else null
}

// Appends the taste as repeated query params, each list filtered to valid values,
// deduplicated and capped. Empty lists add no params.
private fun StringBuilder.taste(
    seeds: List<String>,
    genres: List<String>,
    artists: List<String>,
    country: String?,
) {
    // Filtering runs before distinct and take, so invalid or repeated values never use up a cap
    // slot; of 12 valid distinct seeds only the first 10 are sent.
    seeds.filter(QUERY_ID::matches).distinct().take(MAX_TASTE_SEEDS)
        .forEach { append("&seeds=").append(pathSegment(it)) }
    genres.filter(TASTE_SLUG::matches).distinct().take(MAX_TASTE_QUERY_GENRES)
        .forEach { append("&genres=").append(pathSegment(it)) }
    artists.filter(::isArtistKey).distinct().take(MAX_TASTE_QUERY_ARTISTS)
        .forEach { append("&artists=").append(pathSegment(it)) }
    countryParam(country)?.let { append("&country=").append(pathSegment(it)) }
}

// The surf leg: the next cards of a wave, leaving out excluded ids and carrying the
// liked and dismissed ids plus the taste as repeated params.
fun surfRequest(
    wave: String,
    limit: Int,
    exclude: List<String>,
    liked: List<String>,
    nope: List<String>,
    etag: String? = null,
    seeds: List<String> = emptyList(),
    genres: List<String> = emptyList(),
    artists: List<String> = emptyList(),
    country: String? = null,
    account: AccountId = AccountId.DEVICE,
): SyncRequest {
    val path = buildString {
        // Unlike the preview, this request names the surf surface.
        append("/api/v2/discover/next?surface=surf&intent=").append(pathSegment(wave))
        // Out-of-range limits are clamped, not rejected: 0 becomes 1 and 50 becomes 12.
        append("&limit=").append(limit.coerceIn(1, MAX_SURF_LIMIT))
        // The newest 100 excluded ids.
        exclude.tail(MAX_EXCLUDE).forEach { append("&exclude=").append(pathSegment(it)) }
        // The newest 10 liked ids.
        liked.tail(MAX_LIKED).forEach { append("&liked=").append(pathSegment(it)) }
        // The newest 50 dismissed ids.
        nope.tail(MAX_NOPE).forEach { append("&nope=").append(pathSegment(it)) }
        // The taste goes after the id lists, so a valid country is always the last param.
        taste(seeds = seeds, genres = genres, artists = artists, country = country)
    }
    // Forwarding the account makes a non-device surf request carry the other-account flag.
    return catalogGet(path, etag, account)
}

// The swipe deck of a wave, optionally for a country.
fun deckRequest(wave: String, country: String? = null): SyncRequest = catalogGet(
    path = buildString {
        append("/api/v2/discover/deck?wave=").append(pathSegment(wave))
        // An invalid country drops only this param, not the whole request.
        countryParam(country)?.let { append("&country=").append(pathSegment(it)) }
    },
    etag = null,
)

// The newest `cap` distinct valid ids.
private fun List<String>.tail(cap: Int): List<String> =
    filter(QUERY_ID::matches).distinct().takeLast(cap)
