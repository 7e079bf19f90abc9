// Stand-in for the app API's search, discover, taste, video, song-rating, nearby and station
// submission paths. Content comes from the server's data folder: the stations it holds
// (catalog/stations.json, as CatalogRoutes reads them), podcasts.json and audiobooks.json (arrays in
// the API's own shapes), deck.json (the discover deck's `data`) and videos.json
// ({"artist - title": videoId}). Beats, the wave, ratings
// and submissions are kept in memory ([misc]) and read back.
package com.talsatix.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.nio.file.Files
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.sqrt

/** What the misc routes were sent: beat bodies, the last wave, ratings by slug, submissions by key. */
class MiscState {
    val beats: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile var wave: String? = null
    val ratings: MutableMap<String, Pair<Int, String>> = Collections.synchronizedMap(mutableMapOf())
    val submissions: MutableMap<String, JsonObject> = Collections.synchronizedMap(linkedMapOf())
}

private val states = Collections.synchronizedMap(WeakHashMap<StubServer, MiscState>())

/** The writes this server's misc routes kept. */
val StubServer.misc: MiscState get() = states.getOrPut(this) { MiscState() }

private fun ok(data: JsonElement) = StubServer.json(200, """{"success":true,"data":$data}""")
private fun error(status: Int, code: String, extra: String = "") = StubServer.json(status, """{"error":"$code"$extra}""")
internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull

private fun StubServer.list(name: String): List<JsonObject> =
    data?.resolve(name)?.takeIf { Files.exists(it) }
        ?.let { (Json.parseToJsonElement(Files.readString(it)) as JsonArray).map { e -> e as JsonObject } }.orEmpty()

private fun StubServer.dataObject(name: String): JsonObject? =
    data?.resolve(name)?.takeIf { Files.exists(it) }?.let { Json.parseToJsonElement(Files.readString(it)) as JsonObject }

/** The held stations in the API's station shape (`streamUrl`, `lng`), removed ones left out. */
private fun StubServer.stations(): List<JsonObject> = list("catalog/stations.json")
    .filter { it["deleted"]?.jsonPrimitive?.contentOrNull != "true" }
    .map { JsonObject(it + mapOf("streamUrl" to (it["stream"] ?: JsonNull), "lng" to (it["lon"] ?: JsonNull))) }

/** A search hit of [kind] from a held row; stations name themselves `name`, the rest `title`. */
private fun hit(kind: String, o: JsonObject) = JsonObject(o + mapOf(
    "kind" to JsonPrimitive(kind), "title" to JsonPrimitive(o.s("title") ?: o.s("name")),
    "imageUrl" to (o["imageUrl"] ?: o["logoUrl"] ?: JsonNull),
))

internal fun StubServer.miscRoutes() {
    route("GET", "/api/v2/search/page") { call, _ ->
        val q = call.query["q"].orEmpty().lowercase()
        val kinds = call.query["kinds"]
        fun match(o: JsonObject) = listOf("name", "title", "genre", "author").any { o.s(it)?.lowercase()?.contains(q) == true }
        val found = mapOf(
            "station" to stations().filter(::match).map { hit("station", it) },
            "podcast" to list("podcasts.json").filter(::match).map { hit("podcast", it) },
            "audiobook" to list("audiobooks.json").filter(::match).map { hit("audiobook", it) },
        )
        val page = call.query["page"]?.toIntOrNull() ?: 1
        val rows = found.filterKeys { kinds == null || it == kinds }.values.flatten().drop((page - 1) * 20).take(20)
        ok(buildJsonObject {
            put("query", call.query["q"].orEmpty())
            put("page", page)
            put("totals", buildJsonObject { found.forEach { (k, v) -> put(k, v.size) } })
            put("items", JsonArray(rows))
            put("facets", buildJsonObject {
                put("countries", buildJsonArray { found.getValue("station").mapNotNull { it.s("country") }.distinct().forEach { add(JsonPrimitive(it)) } })
            })
        })
    }
    route("GET", "/api/v2/discover/next") { call, _ ->
        val limit = call.query["limit"]?.toIntOrNull() ?: 12
        val items = stations().filter { it.s("id") != call.query["exclude"] }.take(limit)
            .mapIndexed { i, st -> buildJsonObject { put("station", st); put("imp", "imp$i"); put("reason", "genre") } }
        ok(buildJsonObject { put("items", JsonArray(items)) })
    }
    route("GET", "/api/v2/discover/deck") { call, _ ->
        val deck = dataObject("deck.json") ?: return@route error(404, "NOT_FOUND")
        ok(JsonObject(deck + ("wave" to JsonPrimitive(call.query["wave"]))))
    }
    route("POST", "/api/v2/listen/beat") { call, _ -> misc.beats += call.text; StubServer.json(202, """{"success":true}""") }
    route("PUT", "/api/v2/me/wave") { call, _ -> misc.wave = call.text; StubServer.json(200, """{"success":true}""") }
    route("GET", "/api/v2/tracks/video") { call, _ ->
        val id = dataObject("videos.json")?.s("${call.query["artist"]} - ${call.query["title"]}")
        if (id == null) error(404, "not_found") else ok(buildJsonObject { put("videoId", id) })
    }
    songRoutes()
    route("GET", "/api/v2/location/nearby-stations/page") { call, _ ->
        val lat = call.query["lat"]?.toDoubleOrNull()
        val lng = call.query["lng"]?.toDoubleOrNull()
        fun km(o: JsonObject): Double? {
            val a = o.d("lat") ?: return null
            val b = o.d("lng") ?: return null
            if (lat == null || lng == null) return null
            val x = (b - lng) * cos(Math.toRadians((a + lat) / 2)) * 111.32
            return sqrt(x * x + (a - lat) * (a - lat) * 110.57 * 110.57)
        }
        val from = call.query["cursor"]?.toIntOrNull() ?: 0
        val limit = call.query["limit"]?.toIntOrNull() ?: 12
        val all = stations().sortedBy { km(it) ?: 0.0 }
        ok(buildJsonObject {
            put("version", 1)
            put("basis", if (lat != null) "point" else "ip")
            put("stations", JsonArray(all.drop(from).take(limit).map { st ->
                JsonObject(st + mapOf("distanceKm" to JsonPrimitive(km(st)), "match" to JsonPrimitive("city")))
            }))
            if (from + limit < all.size) put("nextCursor", "${from + limit}")
        })
    }
    route("POST", "/api/v2/station-submissions") { call, _ ->
        val key = call.header("Idempotency-Key") ?: return@route error(400, "IDEMPOTENCY_KEY")
        val body = Json.parseToJsonElement(call.text) as JsonObject
        val answer = """{"success":true,"data":{"id":"sub-${key.take(8)}"}}"""
        if (key in misc.submissions) return@route StubServer.json(201, answer)
        listOf("name", "streamUrl", "country", "submitterEmail").firstOrNull { body.s(it).isNullOrBlank() }
            ?.let { return@route error(400, "INVALID", ""","field":"$it"""") }
        if (misc.submissions.values.any { it.s("streamUrl") == body.s("streamUrl") }) return@route error(409, "DUPLICATE_STREAM")
        misc.submissions[key] = body
        StubServer.json(201, answer)
    }
}

/** Song resolve, my ratings, rate (409 `conflict` when `expectedRatedAt` is stale) and unrate. */
private fun StubServer.songRoutes() {
    fun rating(slug: String) = misc.ratings[slug]?.let { (score, at) -> buildJsonObject { put("score", score); put("ratedAt", at) } }
    route("GET", "/api/v2/songs/resolve") { call, _ ->
        val slug = listOfNotNull(call.query["artist"], call.query["title"]).joinToString("-")
            .lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        ok(buildJsonObject { put("slug", slug) })
    }
    route("GET", "/api/v2/me/song-ratings") { call, _ ->
        ok(buildJsonObject { call.query["slugs"].orEmpty().split(',').filter { it.isNotEmpty() }.forEach { put(it, rating(it) ?: JsonNull) } })
    }
    route("PUT", "/api/v2/songs/([^/]+)/rating") { call, m ->
        val slug = m.groupValues[1]
        val body = Json.parseToJsonElement(call.text) as JsonObject
        val expected = body.s("expectedRatedAt")
        if (expected != null && expected != misc.ratings[slug]?.second) {
            return@route StubServer.json(409, """{"error":"conflict","data":{"rating":${rating(slug)}}}""")
        }
        val score = body["score"]?.jsonPrimitive?.intOrNull ?: return@route error(400, "invalid")
        misc.ratings[slug] = score to "2026-01-0${misc.ratings.size % 9 + 1}T00:00:00Z"
        ok(buildJsonObject { put("rating", rating(slug)!!) })
    }
    route("DELETE", "/api/v2/songs/([^/]+)/rating") { _, m ->
        misc.ratings.remove(m.groupValues[1])
        ok(buildJsonObject { put("rating", JsonNull) })
    }
}
