package com.talsatix.shared.rating

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.OutboxRequests
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Wire contract of the v2 song-ratings surface: builds the request paths and reads the responses
 * and failures. This object never touches a transport.
 *
 * All paths are under `/api/v2`, parsed leniently — fields we don't use are ignored:
 *  - `PUT    /songs/{slug}/rating`  body `{ "score", "source":"player", "expectedRatedAt"? }`;
 *    200 `{ success, data.rating }`; 409 `conflict` -> `data.rating` is the current rating;
 *    failures `{ error, ... }` with `error` a token; `429` may carry a `Retry-After` value.
 *  - `DELETE /songs/{slug}/rating`.
 *  - `GET    /songs/resolve?artist=&title=`  `{ success, data:{ slug, ... } }`.
 *  - `GET    /me/song-ratings?slugs=`  at most [MAX_MINE] slugs; `data` = map slug -> rating|null.
 */
object SongRatingWire {

    private const val BASE = "/api/v2"

    /** The batched read's per-call cap on slugs. */
    const val MAX_MINE = 60

    // ── Requests ────────────────────────────────────────────────────────────────

    /**
     * Resolve `(artist, title)` to its server catalog entry, as [AccountId.DEVICE]. Both query values
     * go through [OutboxRequests.segment].
     */
    fun resolveRequest(artist: String, title: String): SyncRequest = SyncRequest(
        AccountId.DEVICE,
        "GET",
        "$BASE/songs/resolve?artist=${OutboxRequests.segment(artist)}" +
            "&title=${OutboxRequests.segment(title)}",
        null,
        null,
        false,
    )

    /** The batched my-ratings read for a library view; only the first [MAX_MINE] slugs are sent. */
    fun mineRequest(account: AccountId, slugs: List<String>): SyncRequest = SyncRequest(
        account,
        "GET",
        "$BASE/me/song-ratings?slugs=${slugs.take(MAX_MINE).joinToString(",", transform = { OutboxRequests.segment(it) })}",
        null,
        null,
        true,
    )

    /**
     * The v2 rate write. `source` is a constant, the slug goes through [OutboxRequests.segment], and
     * `expectedRatedAt` is only sent when given.
     */
    fun putRequest(account: AccountId, slug: String, score: Int, expectedRatedAt: String?): SyncRequest = SyncRequest(
        account,
        "PUT",
        "$BASE/songs/${OutboxRequests.segment(slug)}/rating",
        buildJsonObject {
            put("score", score)
            put("source", "player")
            if (expectedRatedAt != null) put("expectedRatedAt", expectedRatedAt)
        }.toString(),
        null,
        true,
    )

    /** The v2 clear. `DELETE` with no body. */
    fun deleteRequest(account: AccountId, slug: String): SyncRequest = SyncRequest(
        account,
        "DELETE",
        "$BASE/songs/${OutboxRequests.segment(slug)}/rating",
        null,
        null,
        true,
    )

    // ── Responses ───────────────────────────────────────────────────────────────

    private fun parse(body: String): JsonObject? =
        try {
            // Malformed JSON and a top-level array or primitive both become null, so callers see
            // one "unreadable" case.
            Json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        }

    /** The `{success:true,...}` envelope gate; a body without `success: true` reads as failed. */
    private fun ok(body: String): JsonObject? {
        val root = parse(body) ?: return null
        // Any body lacking `success: true`, including a failure body, is treated as having no
        // payload.
        return if ((root["success"] as? JsonPrimitive)?.booleanOrNull == true) root else null
    }

    private fun obj(element: JsonElement?): JsonObject? = element as? JsonObject

    /**
     * Numbers, booleans and JSON null under the key read as absent; only string values count.
     */
    private fun text(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun rating(e: JsonElement?): MyRating? {
        val r = obj(e) ?: return null
        val score = (r["score"] as? JsonPrimitive)?.intOrNull ?: return null
        val ratedAt = text(r, "ratedAt") ?: return null
        // A score outside 1..5 discards the whole rating rather than clamping it.
        return if (score in 1..5) MyRating(score, ratedAt) else null
    }

    /** The failure code from the flat `{error, ...}` body. */
    fun errorCode(body: String): String? = parse(body)?.let { text(it, "error") }

    /**
     * Resolve response. Every failure shape (non-JSON, a non-success envelope, a non-object data, or
     * a data object without a `slug` key) folds into [ResolveRead.Unreadable]. A present `slug` that
     * is not a non-blank string of at most 300 characters maps to [ResolveRead.Unknown].
     */
    fun parseResolve(body: String): ResolveRead {
        val data = obj(ok(body)?.get("data")) ?: return ResolveRead.Unreadable
        // An absent `slug` key means the reply itself is unusable, while a present but bad value
        // means the song is not in the catalog.
        if ("slug" !in data) return ResolveRead.Unreadable
        val slug = text(data, "slug")?.takeIf { it.isNotBlank() && it.length <= 300 }
            ?: return ResolveRead.Unknown
        return ResolveRead.Found(slug)
    }

    /** Batched my-ratings response: `null` means no readable data object at all; unreadable rows are skipped. */
    fun parseMine(body: String): Map<String, MyRating>? {
        val data = obj(ok(body)?.get("data")) ?: return null
        // A slug whose value is null or not a valid rating is left out, so it reads the same as an
        // unrated song.
        return data.entries.mapNotNull { (slug, e) -> rating(e)?.let { slug to it } }.toMap()
    }

    /**
     * Maps an answer to a [RatingOutcome]. A `200` for a write is only [RatingOutcome.Done] with a
     * valid `data.rating`; otherwise it is [RatingOutcome.Failed]. A `409` with `error:"conflict"`
     * carries the current `data.rating` (possibly null); any other 409 is [RatingOutcome.Failed].
     */
    fun outcome(answer: SyncAnswer, forWrite: Boolean): RatingOutcome = when (answer) {
        is SyncAnswer.Unreachable -> RatingOutcome.Offline
        is SyncAnswer.Http -> {
            // This is computed once for every status. A non-JSON body gives null, which no status
            // branch treats as a known code.
            val code = errorCode(answer.body)
            when (answer.status) {
                // A read needs only a `data` object, but a write must echo back a valid rating or
                // it counts as failed.
                200 -> obj(ok(answer.body)?.get("data"))
                    ?.let { if (forWrite) rating(it["rating"])?.let(RatingOutcome::Done) else RatingOutcome.Done(null) }
                    ?: RatingOutcome.Failed
                // A 403 with DEVICE_TOKEN_SCOPE means this call is not available to the identity used.
                403 -> if (code == "DEVICE_TOKEN_SCOPE") RatingOutcome.NotAvailable else RatingOutcome.Failed
                // A 404 without `not_found` is taken as the route being absent rather than the
                // song, hence NotAvailable.
                404 -> if (code == "not_found") RatingOutcome.NotFound else RatingOutcome.NotAvailable
                405 -> RatingOutcome.NotAvailable
                401 -> RatingOutcome.SignedOut
                409 -> {
                    if (code == "conflict") {
                        // `data.rating` is the current stored rating, possibly null.
                        val data = obj(parse(answer.body)?.get("data"))
                        RatingOutcome.Conflict(data?.get("rating")?.let(::rating))
                    } else RatingOutcome.Failed
                }
                // Only whole seconds are kept. For example, " 30 " gives 30, while a date form or
                // a blank value gives null.
                429 -> RatingOutcome.Limited(answer.retryAfter?.trim()?.toIntOrNull())
                in 500..599 -> RatingOutcome.Unavailable
                else -> RatingOutcome.Failed
            }
        }
    }
}
