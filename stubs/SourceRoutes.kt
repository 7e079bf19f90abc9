// Stand-in for the sources' peers: a podcast feed host (data/feeds/*.xml, RSS or Atom, served with
// ETag and Last-Modified, 304 on a match), the API's source policy, personal feeds,
// episode ids by guid and station promotion, Radio Browser (data/radiobrowser.json, stations in
// Radio Browser's own JSON). Deezer's track search is PlayerRoutes'.
package com.talsatix.stubs

import com.talsatix.shared.feed.RssParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.nio.file.Files
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** The public-looking name the followed feeds carry; [sourceHosts] sends it here. */
const val STUB_FEED_HOST = "feeds.example.net"

/** The outside hosts this stand-in plays, for AppCore's `sourceHosts` setting. */
val StubServer.sourceHosts: Map<String, String>
    get() = mapOf(STUB_FEED_HOST to origin, "api.radio-browser.info" to origin, "api.deezer.com" to origin)

internal fun StubServer.sourceRoutes() {
    val feeds = data?.resolve("feeds")
    // The followed feeds list itself is library content (api/v2/user/podcasts/feeds.json, LibraryRoutes).
    fun followed(): List<JsonObject> = data?.resolve("api/v2/user/podcasts/feeds.json")?.takeIf { Files.exists(it) }
        ?.let { ((Json.parseToJsonElement(Files.readString(it)) as JsonObject)["feeds"] as JsonArray).map { f -> f as JsonObject } }.orEmpty()
    fun rows(file: String): List<JsonObject> =
        data?.resolve(file)?.takeIf { Files.exists(it) }?.let { (Json.parseToJsonElement(Files.readString(it)) as JsonArray).map { r -> r as JsonObject } }.orEmpty()
    fun text(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.content.orEmpty()
    fun body(call: StubServer.Call) = Json.parseToJsonElement(call.text) as JsonObject

    route("GET", "/feeds/([\\w.-]+)") { call, m ->
        val file = feeds?.resolve(m.groupValues[1])?.takeIf { Files.exists(it) } ?: return@route StubServer.json(404, "{}")
        val bytes = Files.readAllBytes(file)
        val etag = "\"" + Integer.toHexString(bytes.contentHashCode()) + "\""
        val modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC))
        // A 304 here needs If-None-Match to equal this one tag, or If-Modified-Since to equal the
        // Last-Modified string exactly. An HTTP server following the standard also answers 304 for
        // a tag list, for "*" or for any later date. As the standard says, If-None-Match, when
        // present, decides alone.
        val match = call.header("if-none-match")?.let { it == etag } ?: (call.header("if-modified-since") == modified)
        val type = if (bytes.decodeToString().contains("<feed")) "application/atom+xml" else "application/rss+xml"
        StubServer.Reply(if (match) 304 else 200, bytes, mapOf("ETag" to etag, "Last-Modified" to modified, "Content-Type" to type))
    }
    route("GET", "/api/v2/app/source-policy") { call, _ ->
        if (call.header("if-none-match") == "\"p1\"") StubServer.Reply(304, ByteArray(0))
        else StubServer.json(200, """{"version":1,"sources":{"deezer":{"enabled":true}}}""", mapOf("ETag" to "\"p1\""))
    }

    // Personal feeds, kept in memory: id -> feed URL.
    val personal = LinkedHashMap<String, String>()
    fun personalJson(id: String) = buildJsonObject { put("id", id); put("title", personal[id]!!.substringAfterLast('/')); put("feedUrl", personal[id]); put("source", "url") }
    fun addFeed(url: String): Pair<String, JsonObject> { // ("show" | "personal" | "already", answer)
        followed().firstOrNull { text(it, "feedUrl") == url }?.let {
            return "show" to buildJsonObject { put("alreadyFollowed", true); put("kind", "show"); put("podcast", it) }
        }
        val known = personal.entries.firstOrNull { it.value == url }?.key
        val id = known ?: "p${personal.size + 1}".also { personal[it] = url }
        return (if (known != null) "already" else "personal") to
            buildJsonObject { put("alreadyFollowed", known != null); put("kind", "personal"); put("feed", personalJson(id)) }
    }
    route("POST", "/api/v2/user/podcasts/add-by-url") { call, _ ->
        val url = text(body(call), "feedUrl")
        if (!url.startsWith("http")) return@route StubServer.json(400, """{"error":"invalid_feed_url"}""")
        val (kind, answer) = addFeed(url)
        StubServer.json(if (kind == "personal") 201 else 200, answer.toString())
    }
    route("GET", "/api/v2/user/personal-feeds") { _, _ ->
        StubServer.json(200, buildJsonObject { put("feeds", JsonArray(personal.keys.map(::personalJson))) }.toString())
    }
    route("DELETE", "/api/v2/user/personal-feeds/(\\w+)") { _, m ->
        if (personal.remove(m.groupValues[1]) != null) StubServer.Reply(204, ByteArray(0)) else StubServer.json(404, """{"error":"not_found"}""")
    }
    route("POST", "/api/v2/user/podcasts/opml-import") { call, _ ->
        val counts = mutableMapOf("show" to 0, "already" to 0, "personal" to 0, "dup" to 0)
        val seen = HashSet<String>()
        val skipped = buildJsonArray {
            for (outline in Regex("<outline\\b[^>]*>").findAll(call.text).map { it.value }) {
                val url = Regex("xmlUrl=\"([^\"]*)\"").find(outline)?.groupValues?.get(1)
                val title = Regex("text=\"([^\"]*)\"").find(outline)?.groupValues?.get(1).orEmpty()
                when {
                    url == null -> if (title.isNotEmpty()) add(buildJsonObject { put("title", title); put("reason", "no_feed_url") })
                    !seen.add(url) -> counts["dup"] = counts["dup"]!! + 1
                    else -> addFeed(url).first.let { counts[it] = counts[it]!! + 1 }
                }
            }
        }
        StubServer.json(200, buildJsonObject {
            put("followed", counts["show"]); put("alreadyFollowed", counts["already"]); put("addedPrivate", counts["personal"])
            put("duplicates", counts["dup"]); put("skipped", skipped)
        }.toString())
    }
    // Ids of every episode in the show's feed; the client keeps the guids it asked for.
    route("GET", "/api/v2/user/podcasts/pod-([\\w.-]+)/episode-ids") { _, m ->
        val file = feeds?.resolve(m.groupValues[1] + ".xml")?.takeIf { Files.exists(it) } ?: return@route StubServer.json(404, "{}")
        val guids = RssParser.parse(Files.readAllBytes(file), "http://$STUB_FEED_HOST/feeds/").episodes.map { it.guid }
        StubServer.json(200, buildJsonObject { put("data", buildJsonObject {
            put("ids", buildJsonObject { guids.forEach { put(it, "ep-${m.groupValues[1]}-$it") } })
            put("slugs", buildJsonObject { guids.forEach { put(it, "${m.groupValues[1]}-$it") } })
        }) }.toString())
    }
    route("POST", "/api/v2/user/stations/promote") { call, _ ->
        val uuid = text(body(call), "rbUuid")
        val s = rows("radiobrowser.json").firstOrNull { text(it, "stationuuid") == uuid } ?: return@route StubServer.json(404, "{}")
        StubServer.json(200, buildJsonObject { put("data", buildJsonObject {
            put("state", "exists"); put("stationId", "st-${uuid.take(8)}"); put("slug", text(s, "name").lowercase().replace(Regex("\\W+"), "-"))
        }) }.toString())
    }

    // Radio Browser: one mirror, name search and uuid lookup over the stations held.
    route("GET", "/json/servers") { _, _ -> StubServer.json(200, """[{"name":"de1.api.radio-browser.info"}]""") }
    // Only the `name` parameter is read, as a case-insensitive substring, so every other query
    // parameter is ignored. Radio Browser's own search also applies its filters, order, offset and
    // limit.
    route("GET", "/json/stations/search") { call, _ ->
        val q = call.query["name"].orEmpty().lowercase()
        StubServer.json(200, JsonArray(rows("radiobrowser.json").filter { text(it, "name").lowercase().contains(q) }).toString())
    }
    route("GET", "/json/stations/byuuid") { call, _ ->
        val ids = call.query["uuids"].orEmpty().split(',')
        StubServer.json(200, JsonArray(rows("radiobrowser.json").filter { text(it, "stationuuid") in ids }).toString())
    }
}
