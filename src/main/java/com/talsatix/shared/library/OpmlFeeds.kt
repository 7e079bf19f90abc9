package com.talsatix.shared.library

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The v2 signed-in library export, parsed for OPML.
 *
 * `GET /user/podcasts/feeds` returns `{data:{feeds:[…]}}` where each feed has OPML's natural
 * fields plus a `slug` and an `id`; a feed whose `id` is `pf:`-prefixed is left out of the export.
 *
 * Every failure (transport error, non-200, unparseable body) → `null`.
 */
object OpmlFeeds {
    const val PATH = "/api/v2/user/podcasts/feeds"

    /** Hard cap on shows read per response. */
    private const val MAX_SHOWS = 5000

    /** The GET of [PATH] for [account]. */
    fun request(account: AccountId): SyncRequest =
        SyncRequest(account, "GET", PATH, null, null, true)

    /**
     * Parse a 200 `data.feeds` payload into [OpmlShow]s. Feeds without a slug, or with a
     * `pf:`-prefixed id, are skipped.
     * A non-200 or missing/invalid `data.feeds` array → `null`.
     */
    fun parse(answer: SyncAnswer): List<OpmlShow>? {
        // Any non-HTTP answer, or any status but 200, yields null rather than an empty list.
        val http = (answer as? SyncAnswer.Http) ?: return null
        if (http.status != 200) return null
        val feeds =
            try {
                ((Json.parseToJsonElement(http.body) as? JsonObject)
                    ?.get("data") as? JsonObject)
                    ?.get("feeds") as? JsonArray
            } catch (_: Exception) {
                // A body that is not JSON fails the same way as a missing data.feeds array; an
                // empty array still gives an empty list.
                null
            } ?: return null

        // The cap counts raw entries before filtering, so skipped entries use up slots: 5000
        // entries with 10 lacking a slug give 4990 shows.
        return feeds.take(MAX_SHOWS).mapNotNull { element ->
            val feed = element as? JsonObject ?: return@mapNotNull null
            val slug = feed.str("slug")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            if (feed.str("id")?.startsWith("pf:") == true) return@mapNotNull null
            val feedUrl =
                feed.str("feedUrl")?.trim()
                    ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            // A blank or missing title falls back to the slug.
            OpmlShow(title = feed.str("title")?.takeIf { it.isNotBlank() } ?: slug, pageUrl = showPageUrl(slug), feedUrl = feedUrl)
        }
    }

    /**
     * Parse the same 200 `data.feeds` to show identity (id + slug + feed URL). A feed without a
     * non-blank `id`, a non-blank `slug` and an http(s) `feedUrl` is skipped.
     * A non-200 or missing/invalid `data.feeds` array → `null`.
     */
    fun parseFollowed(answer: SyncAnswer): List<FollowedFeed>? {
        val http = (answer as? SyncAnswer.Http) ?: return null
        if (http.status != 200) return null
        val feeds =
            try {
                ((Json.parseToJsonElement(http.body) as? JsonObject)
                    ?.get("data") as? JsonObject)
                    ?.get("feeds") as? JsonArray
            } catch (_: Exception) {
                null
            } ?: return null

        // Unlike parse, pf:-prefixed ids are kept here. The cap also counts entries that are
        // skipped later.
        return feeds.take(MAX_SHOWS).mapNotNull { element ->
            val feed = element as? JsonObject ?: return@mapNotNull null
            val id = feed.str("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val slug = feed.str("slug")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Here a missing or non-http(s) feed URL drops the whole entry.
            val feedUrl = feed.str("feedUrl")?.trim()?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?: return@mapNotNull null
            FollowedFeed(id, slug, feed.str("title")?.takeIf { it.isNotBlank() } ?: slug, feedUrl)
        }
    }

    /** One-shot blocking read: send GET [PATH], then [parse]. `null` on any failure. */
    fun read(
        transport: SyncTransport,
        account: AccountId,
    ): List<OpmlShow>? =
        try {
            parse(transport.exchange(request(account)))
        } catch (_: Exception) {
            // A throwing transport also collapses to null, the same as a failed parse.
            null
        }

    /**
     * Only JSON strings count. A number, boolean or JSON null under the key reads as null, so
     * "id": 42 is treated as absent.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
