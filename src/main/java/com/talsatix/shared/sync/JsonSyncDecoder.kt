package com.talsatix.shared.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * [SyncDecoder] over the JSON sync envelope. An envelope that fails to decode is rejected whole
 * (null), never coerced into an empty list.
 */
object JsonSyncDecoder : SyncDecoder {

    /**
     * All three arrays are required, and any bad entry rejects the whole snapshot.
     */
    override fun membership(body: String): MembershipSnapshot? {
        val data = data(body) ?: return null
        return MembershipSnapshot(
            favouriteStations = refs(data["favouriteStations"]) ?: return null,
            favouriteBooks = refs(data["favouriteBooks"]) ?: return null,
            subscriptions = refs(data["subscriptions"]) ?: return null,
        )
    }

    override fun positionAnswer(body: String): PositionAnswer? {
        val sync = data(body)?.get("sync") as? JsonObject ?: return null
        // positionSeconds must be present but may be null. applied and changedAt are required.
        return PositionAnswer(
            applied = bool(sync, "applied") ?: return null,
            positionSeconds = (nullableLong(sync, "positionSeconds") ?: return null).value,
            changedAtMs = long(sync, "changedAt") ?: return null,
        )
    }

    override fun positions(body: String): PositionsPage? {
        val data = data(body) ?: return null
        val page = data["positions"] as? JsonArray ?: return null
        return PositionsPage(
            positions = page.map { element ->
                val o = element as? JsonObject ?: return null
                // Because map is inline, this return leaves positions() itself, so one malformed
                // row rejects the whole page rather than dropping just that row as history() does.
                position(o) ?: return null
            },
            cursor = text(data, "cursor") ?: return null,
            hasMore = bool(data, "hasMore") ?: return null,
        )
    }

    // Tolerant past the top-level array (a malformed envelope still rejects whole, above): a
    // malformed row drops rather than failing the whole page.
    override fun history(body: String): HistoryFeed? {
        val page = data(body)?.get("items") as? JsonArray ?: return null
        return HistoryFeed(page.mapNotNull { (it as? JsonObject)?.let(::historyItem) })
    }

    /**
     * A null result here drops only this row from the history feed.
     */
    private fun historyItem(o: JsonObject): ServerHistoryItem? {
        return ServerHistoryItem(
            kind = text(o, "kind") ?: return null,
            id = text(o, "id") ?: return null,
            playedAtMs = long(o, "playedAt") ?: return null,
            title = text(o, "title") ?: return null,
            subtitle = text(o, "subtitle"),
            artwork = text(o, "artwork"),
            streamUrl = text(o, "streamUrl") ?: return null,
            codec = text(o, "codec"),
            slug = text(o, "slug"),
            parentId = text(o, "parentId"),
            podcastSlug = text(o, "podcastSlug"),
            episodeSlug = text(o, "episodeSlug"),
            chapterId = text(o, "chapterId"),
            chapterNumber = long(o, "chapterNumber"),
            bookSlug = text(o, "bookSlug"),
            durationSeconds = long(o, "durationSeconds"),
        )
    }

    /**
     * Queue items, prefs, bookmarks and saved rows all use non-local returns, so one bad row
     * anywhere rejects the whole listening state.
     */
    override fun listening(body: String): ListeningState? {
        val data = data(body) ?: return null
        val queue = data["queue"] as? JsonObject ?: return null
        return ListeningState(
            queue = WireQueue(
                items = (queue["items"] as? JsonArray ?: return null).map { element ->
                    item(element as? JsonObject ?: return null) ?: return null
                },
                changedAtMs = (optLong(queue, "changedAt") ?: return null).value,
            ),
            showPrefs = (data["showPrefs"] as? JsonArray ?: return null).map { element ->
                prefs(element as? JsonObject ?: return null) ?: return null
            },
            bookmarks = (data["bookmarks"] as? JsonArray ?: return null).map { element ->
                bookmark(element as? JsonObject ?: return null) ?: return null
            },
            saved = (data["saved"] as? JsonArray ?: return null).map { element ->
                saved(element as? JsonObject ?: return null) ?: return null
            },
        )
    }

    /**
     * Optional fields may be absent or null, but a present value of the wrong kind rejects the
     * item.
     */
    private fun item(o: JsonObject): WireItem? {
        return WireItem(
            kind = text(o, "kind") ?: return null,
            id = text(o, "id") ?: return null,
            parentId = (optText(o, "parentId") ?: return null).value,
            chapterNumber = (optLong(o, "chapterNumber") ?: return null).value,
            title = text(o, "title") ?: return null,
            subtitle = (optText(o, "subtitle") ?: return null).value,
            audioUrl = (optText(o, "audioUrl") ?: return null).value,
            artwork = (optText(o, "artwork") ?: return null).value,
            durationSeconds = (optLong(o, "durationSeconds") ?: return null).value,
            podcastSlug = (optText(o, "podcastSlug") ?: return null).value,
            episodeSlug = (optText(o, "episodeSlug") ?: return null).value,
            bookSlug = (optText(o, "bookSlug") ?: return null).value,
        )
    }

    // Each field's JSON kind is checked on its own: a `1` arriving as the string `"1"` rejects
    // the row here rather than coercing or falling back to null.
    private fun prefs(o: JsonObject): WirePrefs? {
        return WirePrefs(
            podcastId = text(o, "podcastId") ?: return null,
            skipIntroS = long(o, "skipIntroS")?.toInt() ?: return null,
            skipEndS = long(o, "skipEndS")?.toInt() ?: return null,
            speed = when (val v = o["speed"]) {
                // JsonNull is itself a JsonPrimitive, so this branch must come first; otherwise an
                // explicit null would reach the primitive branch and reject the row.
                null, is JsonNull -> null
                is JsonPrimitive -> if (v.isString) return null else (v.doubleOrNull ?: return null)
                else -> return null
            },
            trimSilence = when (val v = o["trimSilence"]) {
                null, is JsonNull -> null
                is JsonPrimitive -> if (v.isString) return null else (v.booleanOrNull ?: return null)
                else -> return null
            },
            voiceBoost = when (val v = o["voiceBoost"]) {
                null, is JsonNull -> null
                is JsonPrimitive -> if (v.isString) return null else (v.booleanOrNull ?: return null)
                else -> return null
            },
            newEpisodes = text(o, "newEpisodes") ?: return null,
            changedAtMs = long(o, "changedAt") ?: return null,
        )
    }

    /**
     * An episode that is present but not a valid item rejects the bookmark, not just the episode.
     */
    private fun bookmark(o: JsonObject): WireBookmark? {
        return WireBookmark(
            id = text(o, "id") ?: return null,
            episodeId = text(o, "episodeId") ?: return null,
            positionMs = long(o, "positionMs") ?: return null,
            note = text(o, "note") ?: return null,
            createdAtMs = long(o, "createdAt") ?: return null,
            changedAtMs = long(o, "changedAt") ?: return null,
            episode = (embedded(o["episode"]) ?: return null).value,
        )
    }

    private fun saved(o: JsonObject): WireSaved? {
        return WireSaved(
            episodeId = text(o, "episodeId") ?: return null,
            podcastId = text(o, "podcastId") ?: return null,
            savedAtMs = long(o, "savedAt") ?: return null,
            episode = (embedded(o["episode"]) ?: return null).value,
        )
    }

    // An absent or null embedded episode is legal; a present one must decode as a [WireItem].
    private fun embedded(e: JsonElement?): Nullable<WireItem>? =
        when (e) {
            // As in prefs(), JsonNull must be matched before any primitive check. Any other kind,
            // such as a string or an array, rejects the row.
            null, is JsonNull -> Nullable(null)
            is JsonObject -> item(e)?.let { Nullable(it) }
            else -> null
        }

    /**
     * Unlike item(), parentId, chapterId and chapterNumber must be present even when their value
     * is null.
     */
    private fun position(o: JsonObject): ServerPosition? {
        return ServerPosition(
            kind = text(o, "kind") ?: return null,
            id = text(o, "id") ?: return null,
            parentId = (nullableText(o, "parentId") ?: return null).value, // null allowed, not omitted
            chapterId = (nullableText(o, "chapterId") ?: return null).value,
            chapterNumber = (nullableLong(o, "chapterNumber") ?: return null).value,
            positionSeconds = long(o, "positionSeconds") ?: return null,
            completed = bool(o, "completed") ?: return null,
            changedAtMs = long(o, "changedAt") ?: return null,
        )
    }

    // -- envelope --

    /**
     * Every endpoint shares the `{ success, data, timestamp }` envelope: a non-success answer is
     * an error, and a `data` of some other JSON kind than an object is not an answer either.
     */
    private fun data(body: String): JsonObject? {
        // Malformed JSON throws, and a valid root that is not an object also ends as null.
        val root = try {
            Json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return null
        // A success that is missing, false or not a JSON boolean all reject the envelope.
        if (bool(root, "success") != true) return null
        // `timestamp` may be absent, but when present it must be a JSON number that fits a Long.
        val stamp = root["timestamp"]
        if (stamp != null && (stamp !is JsonPrimitive || stamp.isString || stamp.longOrNull == null)) return null
        return root["data"] as? JsonObject
    }

    private fun refs(element: JsonElement?): Map<String, String?>? {
        val items = element as? JsonArray ?: return null
        // Insertion order keeps the server's order. If an id repeats, its slug is overwritten but
        // it keeps its first position: ids a, b, a give order a, b with a's second slug.
        val out = LinkedHashMap<String, String?>()
        for (item in items) {
            val o = item as? JsonObject ?: return null
            // `slug` is a required strict field — null is legal, absence is not.
            out[text(o, "id") ?: return null] = (nullableText(o, "slug") ?: return null).value
        }
        return out
    }

    // -- field helpers --

    /** Lets a legitimately-nullable strict field return "JSON null" as distinct from "absent/malformed". */
    private class Nullable<T>(val value: T?)

    /**
     * The isString guard keeps a bare number 5 from reading as "5", and JSON null is not a string.
     */
    private fun text(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Only bare true or false pass. The string "true", the number 1 and JSON null all read as
     * null.
     */
    private fun bool(o: JsonObject, key: String): Boolean? =
        (o[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /**
     * A fractional number such as 1.5, or one outside the Long range, reads as null rather than
     * being rounded or clamped.
     */
    private fun long(o: JsonObject, key: String): Long? =
        (o[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /** Strict nullable-required: `null` is the value, absent/wrong type is `null` (the error). */
    private fun nullableText(o: JsonObject, key: String): Nullable<String>? =
        when (val v = o[key]) {
            is JsonNull -> Nullable(null)
            is JsonPrimitive -> if (v.isString) Nullable(v.content) else null
            else -> null // absent or the wrong JSON kind
        }

    /** A field that may arrive missing or null: both read as null, but a present value must
     * still have the right JSON kind. */
    private fun optText(o: JsonObject, key: String): Nullable<String>? =
        if (key !in o) Nullable(null) else nullableText(o, key)

    /**
     * Absence is told apart from an explicit null only here. Once the key is present,
     * nullableLong's kind check still applies.
     */
    private fun optLong(o: JsonObject, key: String): Nullable<Long>? =
        if (key !in o) Nullable(null) else nullableLong(o, key)

    /** Strict numeric-optional: wrong type is the error, never a coerced zero. */
    private fun nullableLong(o: JsonObject, key: String): Nullable<Long>? =
        when (val v = o[key]) {
            is JsonNull -> Nullable(null)
            is JsonPrimitive -> if (!v.isString) v.longOrNull?.let { Nullable(it) } else null
            else -> null
        }
}
