/*
 * Wraps the user feed endpoints behind four calls, each of which builds a SyncRequest, passes it
 * through send, and turns the answer into a typed result. send turns thrown transport exceptions
 * into null. Callers treat that null, or any non-Http answer, as NETWORK. Non-success statuses go
 * through errorOf, which prefers the body's error code to the status. Bodies are parsed by the
 * companion's parseObject and read field by field with str, so a field of the wrong type reads as
 * null instead of throwing.
 */
package com.talsatix.shared.sources

import com.talsatix.shared.library.FollowedFeed
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The signed-in user's personal feeds: add by URL, list, remove, and
 * OPML import. Every request goes out signed.
 *
 *   POST   /api/v2/user/podcasts/add-by-url   body: {"feedUrl": "..."}
 *          -> {"alreadyFollowed", "kind": "show", "podcast": {...}}
 *          -> {"alreadyFollowed", "kind": "personal", "feed": {...}}
 *   GET    /api/v2/user/personal-feeds        -> {"feeds": [...]}
 *   DELETE /api/v2/user/personal-feeds/{feedId} -> 200/204
 *   POST   /api/v2/user/podcasts/opml-import  the file's bytes as text/xml
 *          -> {"followed","alreadyFollowed","addedPrivate","duplicates","skipped"}
 *
 * Failures are logged and returned as closed [PersonalFeedError] values;
 * server text is never put into the log.
 */
class PersonalFeeds(
    private val sync: SyncTransport,
    private val log: (String) -> Unit = {},
) {

    // The URL is trimmed before sending, and the returned kind field decides which outcome is
    // built. Any missing required field yields Failed(SERVER) rather than a partly filled outcome.
    fun add(account: AccountId, feedUrl: String): AddOutcome {
        val body = JsonObject(mapOf("feedUrl" to JsonPrimitive(feedUrl.trim()))).toString()
        val answer = send(SyncRequest(
            account = account,
            method = "POST",
            path = ADD_PATH,
            jsonBody = body,
            idempotencyKey = null,
            ifNoneMatch = null,
            authenticated = true,
        ))
        // A null from send and a non-Http answer both count as NETWORK.
        val http = answer as? SyncAnswer.Http ?: return fail("add", PersonalFeedError.NETWORK)
        // Both success forms 2xx: fresh 201, repeat follow 200.
        if (http.status != 200 && http.status != 201) return fail("add", errorOf(http))
        val obj = parseObject(http.body) ?: return fail("add", PersonalFeedError.SERVER)
        // When alreadyFollowed is absent or not a boolean, the status decides: 200 gives true and
        // 201 gives false.
        val already = (obj["alreadyFollowed"] as? JsonPrimitive)?.booleanOrNull
            ?: (http.status == 200)
        return when (str(obj, "kind")) {
            "show" -> {
                val podcast = obj["podcast"] as? JsonObject
                    ?: return fail("add", PersonalFeedError.SERVER)
                val id = str(podcast, "id") ?: return fail("add", PersonalFeedError.SERVER)
                // Only the show id is required: a missing slug falls back to the id, and a missing
                // title becomes an empty string.
                val slug = str(podcast, "slug") ?: id
                val title = str(podcast, "title") ?: ""
                AddOutcome.Show(id, slug, title, already)
            }
            "personal" -> {
                // feedOf returns null both for a missing object and for an id that is not purely
                // letters and digits, so both cases end as SERVER.
                val feed = feedOf(obj["feed"] as? JsonObject)
                    ?: return fail("add", PersonalFeedError.SERVER)
                AddOutcome.Personal(feed, already)
            }
            else -> fail("add", PersonalFeedError.SERVER)
        }
    }

    // At most MAX_FEEDS entries are read, and entries rejected by feedOf are dropped silently. For
    // example, 250 rows with three bad ones among the first 200 give 197 feeds.
    fun list(account: AccountId): PersonalResult<List<PersonalFeed>> {
        val answer = send(SyncRequest(
            account = account,
            method = "GET",
            path = LIST_PATH,
            jsonBody = null,
            idempotencyKey = null,
            ifNoneMatch = null,
            authenticated = true,
        ))
        val http = answer as? SyncAnswer.Http ?: return err("list", PersonalFeedError.NETWORK)
        if (http.status != 200) return err("list", errorOf(http))
        // A body that is not an object, or has no feeds array, gives SERVER. An empty array gives
        // Ok with an empty list.
        val arr = parseObject(http.body)?.get("feeds") as? JsonArray
            ?: return err("list", PersonalFeedError.SERVER)
        return PersonalResult.Ok(
            arr.take(MAX_FEEDS).mapNotNull { feedOf(it as? JsonObject) })
    }

    // A rejected id returns NOT_FOUND locally, and no request is sent.
    fun remove(account: AccountId, feedId: String): PersonalResult<Unit> {
        // Only letters and digits are accepted, so no reserved path
        // character ever reaches the request path.
        if (feedId.isBlank() || !feedId.all { it.isLetterOrDigit() }) {
            return err("remove", PersonalFeedError.NOT_FOUND)
        }
        val answer = send(SyncRequest(
            account = account,
            method = "DELETE",
            path = "$LIST_PATH/$feedId",
            jsonBody = null,
            idempotencyKey = null,
            ifNoneMatch = null,
            authenticated = true,
        ))
        val http = answer as? SyncAnswer.Http ?: return err("remove", PersonalFeedError.NETWORK)
        return when (http.status) {
            // Only 200 and 204 count as removed. Any other status, even another 2xx, is mapped by
            // errorOf.
            200, 204 -> PersonalResult.Ok(Unit)
            else -> err("remove", errorOf(http))
        }
    }

    // The bytes go out unchanged as text/xml with no JSON body. The size check is strict, so a
    // file of exactly 1,048,576 bytes is still sent.
    fun importOpml(account: AccountId, bytes: ByteArray): PersonalResult<ImportSummary> {
        // Oversize files are refused locally, before any request is sent.
        if (bytes.size > MAX_OPML_BYTES) return err("opml", PersonalFeedError.OPML_TOO_LARGE)
        val answer = send(SyncRequest(
            account = account,
            method = "POST",
            path = OPML_PATH,
            jsonBody = null,
            idempotencyKey = null,
            ifNoneMatch = null,
            authenticated = true,
            binaryBody = bytes,
            contentType = "text/xml",
        ))
        val http = answer as? SyncAnswer.Http ?: return err("opml", PersonalFeedError.NETWORK)
        if (http.status != 200) return err("opml", errorOf(http))
        val obj = parseObject(http.body)
            ?: return err("opml", PersonalFeedError.SERVER)
        // Each skipped entry keeps its title and reason, each defaulting to an empty string.
        // Non-object entries are dropped, and a missing array gives an empty list.
        val skipped = (obj["skipped"] as? JsonArray)?.mapNotNull { el ->
            val item = el as? JsonObject ?: return@mapNotNull null
            ImportSkip(str(item, "title") ?: "", str(item, "reason") ?: "")
        } ?: emptyList()
        // Counts that are missing or not integers become 0 through countField.
        return PersonalResult.Ok(ImportSummary(
            followed = countField(obj, "followed"),
            alreadyFollowed = countField(obj, "alreadyFollowed"),
            addedPrivate = countField(obj, "addedPrivate"),
            duplicates = countField(obj, "duplicates"),
            skipped = skipped,
        ))
    }

    // Catching every Exception here means callers handle a thrown failure exactly like a non-Http
    // answer.
    private fun send(req: SyncRequest): SyncAnswer? = try {
        sync.exchange(req)
    } catch (_: Exception) {
        null
    }

    // fail serves add, whose result type is AddOutcome, while err serves the calls returning
    // PersonalResult. Both log only the operation name and the enum name.
    private fun fail(what: String, e: PersonalFeedError): AddOutcome {
        log("personal feeds $what ${e.name}")
        return AddOutcome.Failed(e)
    }

    private fun err(what: String, e: PersonalFeedError): PersonalResult.Err {
        log("personal feeds $what ${e.name}")
        return PersonalResult.Err(e)
    }

    // A missing key, a non-primitive value or a non-integer value all count as 0; for example,
    // "followed": null gives 0.
    private fun countField(o: JsonObject, k: String): Int =
        (o[k] as? JsonPrimitive)?.intOrNull ?: 0

    companion object {
        // Paths.
        const val ADD_PATH = "/api/v2/user/podcasts/add-by-url"
        const val LIST_PATH = "/api/v2/user/personal-feeds"
        const val OPML_PATH = "/api/v2/user/podcasts/opml-import"

        // Largest OPML upload, and the most feeds read from one list response.
        const val MAX_OPML_BYTES = 1_048_576
        /**
         * Shared by list and parseList, so both cap the feeds array at the same 200 entries.
         */
        private const val MAX_FEEDS = 200

        /**
         * Maps a failed exchange to a closed error. The body's "error"
         * code is preferred; the status fills in where the code is
         * absent or unknown.
         */
        fun errorOf(http: SyncAnswer.Http): PersonalFeedError {
            // The error field counts only when it is a JSON string. A number or object there falls
            // through to the status mapping.
            val code = (parseObject(http.body)
                ?.get("error") as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
            // When of() does not recognise the code, or the code is absent, the status decides.
            // For example, a 404 with an empty body gives NOT_FOUND, while a 404 carrying a code
            // that of() knows returns that code's error.
            val fromCode = PersonalFeedError.of(code)
            if (fromCode != null) return fromCode
            return when (http.status) {
                401, 403 -> PersonalFeedError.SIGNED_OUT
                404 -> PersonalFeedError.NOT_FOUND
                413 -> PersonalFeedError.OPML_TOO_LARGE
                429 -> PersonalFeedError.RATE_LIMITED
                503 -> PersonalFeedError.UNAVAILABLE
                else -> PersonalFeedError.SERVER
            }
        }

        /**
         * Parses a personal-feeds list response into [FollowedFeed]s.
         * Rows without an http(s) feed URL are skipped.
         */
        fun parseList(answer: SyncAnswer): List<FollowedFeed>? {
            // Any transport, status or parse failure returns null rather than an empty list, which
            // keeps failure distinct from an account whose feeds array is empty.
            val http = answer as? SyncAnswer.Http ?: return null
            if (http.status != 200) return null
            val arr = parseObject(http.body)?.get("feeds") as? JsonArray ?: return null
            return arr.take(MAX_FEEDS).mapNotNull { el ->
                val feed = feedOf(el as? JsonObject) ?: return@mapNotNull null
                val url = feed.feedUrl?.trim() ?: return@mapNotNull null
                // Only absolute http or https URLs pass. The trimmed URL is the one stored in the
                // result.
                if (!url.startsWith("https://") && !url.startsWith("http://")) return@mapNotNull null
                // A blank title is replaced by the slug, so each returned entry shows some name.
                FollowedFeed(
                    id = feed.showId,
                    slug = feed.slug,
                    title = feed.title.ifBlank { feed.slug },
                    feedUrl = url,
                )
            }
        }

        /**
         * Malformed JSON gives null, and so does valid JSON whose top level is an array or a
         * scalar.
         */
        private fun parseObject(body: String): JsonObject? = try {
            Json.parseToJsonElement(body) as? JsonObject
        } catch (_: Exception) {
            null
        }

        /**
         * source defaults to "url" and verified defaults to false. author, imageUrl and feedUrl
         * stay null when absent.
         */
        private fun feedOf(o: JsonObject?): PersonalFeed? {
            if (o == null) return null
            val id = str(o, "id") ?: return null
            // Same id check as remove().
            if (id.isBlank() || !id.all { it.isLetterOrDigit() }) return null
            return PersonalFeed(
                id = id,
                title = str(o, "title") ?: "",
                author = str(o, "author"),
                imageUrl = str(o, "imageUrl"),
                source = str(o, "source") ?: "url",
                verified = (o["verified"] as? JsonPrimitive)?.booleanOrNull ?: false,
                feedUrl = str(o, "feedUrl"),
            )
        }

        /**
         * A key is read only when it holds a JSON string. Numbers, booleans and JSON null give
         * null, so an id sent as 42 makes feedOf reject the row.
         */
        private fun str(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
