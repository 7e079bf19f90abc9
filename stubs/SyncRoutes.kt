// Stand-in for the app's account API and its sign-in connect page: device exchange and current,
// the outbox writes and the four sync reads (snapshot, positions, history, listening), profile,
// devices, settings, language and the app web session. What is written is kept and read back; a pushed
// queue's items take their title and audio URL from the data folder's show and book pages.
package com.talsatix.stubs

import com.talsatix.stubs.StubServer.Companion.json
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** What the account API holds; tests may read it or write it as another device would. */
class SyncState {
    class Device(val id: String, val name: String, val platform: String)

    val profile: MutableMap<String, String?> = linkedMapOf(
        "username" to "listener", "name" to "A Listener", "bio" to null, "avatarUrl" to "https://img.example/a.jpg",
        "location" to null, "website" to null, "joinedAt" to "2024-01-01T00:00:00Z",
    )
    val userId = "user-1"
    internal val codes = HashMap<String, String>() // connect code -> challenge
    internal val codeNames = HashMap<String, Pair<String, String>>()
    val devices = LinkedHashMap<String, Device>()
    val tokens = HashMap<String, String>() // bearer -> device id
    val revoked = HashSet<String>()
    val favouriteStations = LinkedHashMap<String, String?>()
    val favouriteBooks = LinkedHashMap<String, String?>()
    val subscriptions = LinkedHashMap<String, String?>()
    /** Positions by "KIND:id", each with the sequence number the cursor pages by. */
    val positions = LinkedHashMap<String, Pair<Long, JsonObject>>()
    var seq = 0L
    var queue: JsonObject = obj("items" to JsonArray(emptyList()), "changedAt" to JsonNull)
    val showPrefs = LinkedHashMap<String, JsonObject>()
    val bookmarks = LinkedHashMap<String, JsonObject>()
    val saved = LinkedHashMap<String, JsonObject>()
    val history = mutableListOf<JsonObject>()
    val listens = mutableListOf<JsonObject>()
    val settings: MutableMap<String, JsonObject> = linkedMapOf("privacy" to obj(), "notifications" to obj())
    var language: String? = null
    var webDisabled = false
    /** While set, every account call is answered with this status, a non-JSON body and Retry-After 120. */
    var outage: Int? = null
    /** Writes whose path holds one of these are refused as invalid (a JSON 400). */
    val refused = HashSet<String>()
    /** Every write as "METHOD /path", the method as the server honoured it. */
    val writes: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** A position as another device would write it. */
    fun putPosition(kind: String, id: String, parentId: String?, seconds: Long, changedAtMs: Long, completed: Boolean = false) {
        positions["$kind:$id"] = ++seq to obj(
            "kind" to p(kind), "id" to p(id), "parentId" to p(parentId), "chapterId" to JsonNull,
            "chapterNumber" to JsonNull, "positionSeconds" to p(seconds), "completed" to p(completed), "changedAt" to p(changedAtMs),
        )
    }
}

private val states: MutableMap<StubServer, SyncState> = Collections.synchronizedMap(WeakHashMap())

/** The account API's state for this server. */
val StubServer.sync: SyncState get() = states.getValue(this)

private fun obj(vararg fields: Pair<String, JsonElement>): JsonObject = JsonObject(linkedMapOf(*fields))
private fun p(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> throw IllegalArgumentException("not a JSON value")
}

private val random = SecureRandom()
private fun secret(prefix: String): String =
    prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
private fun seg(raw: String): String = URLDecoder.decode(raw, "UTF-8")
private fun body(call: StubServer.Call): JsonObject = Json.parseToJsonElement(call.text).jsonObject
private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
private fun refuse(status: Int, code: String) = json(status, """{"error":"$code"}""")
private fun done() = json(200, """{"success":true,"data":{}}""")

/** The sync envelope, with an ETag and a 304 when the caller already holds it. */
private fun envelope(call: StubServer.Call, data: JsonElement): StubServer.Reply {
    val etag = "\"" + Integer.toHexString(data.toString().hashCode()) + "\""
    if (call.header("If-None-Match") == etag) return StubServer.Reply(304, ByteArray(0), mapOf("ETag" to etag))
    return json(200, obj("success" to p(true), "data" to data, "timestamp" to p(System.currentTimeMillis())).toString(), mapOf("ETag" to etag))
}

internal fun StubServer.syncRoutes() {
    val s = SyncState()
    states[this] = s

    fun user() = obj("id" to p(s.userId), "username" to p(s.profile["username"]), "displayName" to p(s.profile["name"]), "image" to p(s.profile["avatarUrl"]))
    fun device(d: SyncState.Device) = obj("id" to p(d.id), "name" to p(d.name), "createdAt" to p("2025-01-01T00:00:00Z"))
    fun page() = obj("authenticated" to p(true), "identity" to JsonObject(s.profile.mapValues { p(it.value) }))
    // Answers for the device the bearer names, or the 401 the transport classifies.
    fun authed(call: StubServer.Call, method: String = call.method, block: (SyncState.Device) -> StubServer.Reply): StubServer.Reply {
        synchronized(s) {
            val token = call.header("Authorization")?.removePrefix("Bearer ")
            if (token in s.revoked) return refuse(401, "DEVICE_TOKEN_REVOKED")
            val d = s.tokens[token]?.let { s.devices[it] } ?: return refuse(401, "UNAUTHORIZED")
            s.outage?.let { return StubServer.Reply(it, "down".toByteArray(), mapOf("Retry-After" to "120")) }
            if (method != "GET") s.writes += "$method ${call.path}"
            if (method != "GET" && s.refused.any { it in call.path }) return refuse(400, "INVALID_ITEM")
            return block(d)
        }
    }
    fun lists(m: Map<String, String?>) = JsonArray(m.map { (id, slug) -> obj("id" to p(id), "slug" to p(slug)) })

    // Connect page: the browser's sign-in, answered with the code for the flow's state.
    route("GET", "/app/connect") { call, _ ->
        val code = secret("odc1_")
        synchronized(s) {
            s.codes[code] = call.query.getValue("challenge")
            s.codeNames[code] = call.query["name"].orEmpty() to call.query["platform"].orEmpty()
        }
        json(200, obj("code" to p(code), "state" to p(call.query["state"])).toString())
    }
    route("POST", "/api/v2/auth/device/exchange") { call, _ ->
        val b = body(call)
        val code = b["code"]?.jsonPrimitive?.content
        val verifier = b["verifier"]?.jsonPrimitive?.content.orEmpty()
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        synchronized(s) {
            if (code == null || s.codes.remove(code) != challenge) return@route refuse(400, "INVALID_GRANT")
            val (name, platform) = s.codeNames.remove(code)!!
            val d = SyncState.Device("dev-${s.devices.size + 1}", name, platform)
            val token = secret("odt1_")
            s.devices[d.id] = d
            s.tokens[token] = d.id
            json(201, obj("token" to p(token), "device" to device(d), "user" to user()).toString())
        }
    }
    route("GET", "/api/v2/auth/device/current") { call, _ -> authed(call) { json(200, obj("device" to device(it), "user" to user()).toString()) } }
    route("DELETE", "/api/v2/auth/device/current") { call, _ ->
        authed(call) { d ->
            s.devices.remove(d.id)
            s.revoked += s.tokens.filterValues { it == d.id }.keys
            StubServer.Reply(204, ByteArray(0))
        }
    }
    route("POST", "/api/v2/auth/device/web-session") { call, _ ->
        authed(call) {
            if (s.webDisabled) refuse(403, "APP_WEB_DISABLED")
            else json(201, obj("success" to p(true), "data" to obj("name" to p("__Host-oc-appweb"), "value" to p(secret("oaw1_")), "maxAge" to p(3600))).toString())
        }
    }

    // Outbox writes.
    route("POST", "/api/v2/user/favorites/stations") { call, _ -> authed(call) { s.favouriteStations[body(call)["stationId"]!!.jsonPrimitive.content] = null; done() } }
    route("DELETE", "/api/v2/user/favorites/stations/([^/]+)") { call, m -> authed(call) { s.favouriteStations.remove(seg(m.groupValues[1])); done() } }
    route("POST", "/api/v2/audiobooks/([^/]+)/favorite") { call, m -> authed(call) { s.favouriteBooks[seg(m.groupValues[1])] = null; done() } }
    route("DELETE", "/api/v2/audiobooks/([^/]+)/favorite") { call, m -> authed(call) { s.favouriteBooks.remove(seg(m.groupValues[1])); done() } }
    route("PUT", "/api/v2/user/podcasts/([^/]+)/subscription") { call, m ->
        authed(call) {
            val id = seg(m.groupValues[1])
            if (body(call)["subscribed"]?.jsonPrimitive?.booleanOrNull == true) s.subscriptions[id] = null else s.subscriptions.remove(id)
            done()
        }
    }
    fun progress(call: StubServer.Call, kind: String, id: String, parent: String?): StubServer.Reply = authed(call) {
        val b = body(call)
        val changedAt = b.long("changedAt") ?: 0L
        val held = s.positions["$kind:$id"]?.second
        val applied = held == null || (held.long("changedAt") ?: 0L) <= changedAt
        if (applied) s.putPosition(kind, id, parent, b.long("currentPosition") ?: held?.long("positionSeconds") ?: 0L, changedAt, b["isCompleted"]?.jsonPrimitive?.booleanOrNull == true)
        val now = s.positions.getValue("$kind:$id").second
        json(200, obj("success" to p(true), "data" to obj("sync" to obj("applied" to p(applied), "positionSeconds" to now["positionSeconds"]!!, "changedAt" to now["changedAt"]!!))).toString())
    }
    for (method in listOf("POST", "PUT")) {
        route(method, "/api/v2/podcasts/([^/]+)/episodes/([^/]+)/progress") { call, m -> progress(call, "EPISODE", seg(m.groupValues[2]), seg(m.groupValues[1])) }
    }
    route("POST", "/api/v2/audiobooks/([^/]+)/progress") { call, m -> progress(call, "BOOK", seg(m.groupValues[1]), null) }
    route("PUT", "/api/v2/user/listening/queue") { call, _ ->
        authed(call) {
            val b = body(call)
            val items = (b["items"] as JsonArray).map { JsonObject(mapOf("title" to it.jsonObject["id"]!!) + it.jsonObject + served(it.jsonObject)) }
            s.queue = obj("items" to JsonArray(items), "changedAt" to b["changedAt"]!!)
            done()
        }
    }
    route("PUT", "/api/v2/user/listening/show-prefs/([^/]+)") { call, m ->
        authed(call) { s.showPrefs[seg(m.groupValues[1])] = JsonObject(body(call) - "sentAt" + ("podcastId" to p(seg(m.groupValues[1])))); done() }
    }
    route("PUT", "/api/v2/user/listening/bookmarks/([^/]+)") { call, m ->
        authed(call) {
            val id = seg(m.groupValues[1])
            val b = body(call)
            if (b["deleted"]?.jsonPrimitive?.booleanOrNull == true) s.bookmarks.remove(id)
            else s.bookmarks[id] = JsonObject(b - "sentAt" - "deleted" + ("id" to p(id)))
            done()
        }
    }
    route("PUT", "/api/v2/user/podcasts/([^/]+)/episodes/([^/]+)/bookmark") { call, m ->
        authed(call) {
            val e = seg(m.groupValues[2])
            s.saved[e] = obj("episodeId" to p(e), "podcastId" to p(seg(m.groupValues[1])), "savedAt" to p(System.currentTimeMillis()))
            done()
        }
    }
    route("DELETE", "/api/v2/user/podcasts/([^/]+)/episodes/([^/]+)/bookmark") { call, m -> authed(call) { s.saved.remove(seg(m.groupValues[2])); done() } }
    route("POST", "/api/v2/user/history") { call, _ -> authed(call) { s.listens += body(call); done() } }

    // The four reads.
    route("GET", "/api/v2/user/library/snapshot") { call, _ ->
        authed(call) { envelope(call, obj("favouriteStations" to lists(s.favouriteStations), "favouriteBooks" to lists(s.favouriteBooks), "subscriptions" to lists(s.subscriptions))) }
    }
    route("GET", "/api/v2/user/positions") { call, _ ->
        authed(call) {
            val since = call.query["since"]?.toLong() ?: 0L
            val page = s.positions.values.filter { it.first > since }.sortedBy { it.first }.take(50)
            val cursor = (page.lastOrNull()?.first ?: since).toString()
            val more = s.positions.values.any { it.first > cursor.toLong() }
            envelope(call, obj("positions" to JsonArray(page.map { it.second }), "cursor" to p(cursor), "hasMore" to p(more)))
        }
    }
    route("GET", "/api/v2/user/history/recent") { call, _ -> authed(call) { envelope(call, obj("items" to JsonArray(s.history.toList()))) } }
    route("GET", "/api/v2/user/listening") { call, _ ->
        authed(call) {
            envelope(call, obj("queue" to s.queue, "showPrefs" to JsonArray(s.showPrefs.values.toList()), "bookmarks" to JsonArray(s.bookmarks.values.toList()), "saved" to JsonArray(s.saved.values.toList())))
        }
    }

    // Profile (a PATCH arrives as a POST with the method override), devices, settings, language.
    route("GET", "/api/v2/user/profile/page") { call, _ -> authed(call) { json(200, page().toString()) } }
    route("POST", "/api/v2/user/profile") { call, _ ->
        authed(call, call.header("X-HTTP-Method-Override") ?: "POST") {
            if (call.header("X-HTTP-Method-Override") != "PATCH") return@authed refuse(405, "METHOD_NOT_ALLOWED")
            val b = body(call)
            if (b.keys.any { it !in s.profile }) return@authed refuse(400, "INVALID")
            b.forEach { (k, v) -> s.profile[k] = (v as? JsonPrimitive)?.takeIf { it.isString }?.content }
            json(200, page().toString())
        }
    }
    route("DELETE", "/api/v2/user/avatar") { call, _ -> authed(call) { s.profile["avatarUrl"] = null; StubServer.Reply(204, ByteArray(0)) } }
    route("GET", "/api/v2/user/devices") { call, _ ->
        authed(call) { me ->
            val rows = s.devices.values.map {
                obj("id" to p(it.id), "name" to p(it.name), "platform" to p(it.platform), "createdAt" to p("2025-01-01T00:00:00Z"),
                    "lastUsedAt" to p("2025-01-02T00:00:00Z"), "expiresAt" to JsonNull, "current" to p(it.id == me.id))
            }
            json(200, obj("devices" to JsonArray(rows), "limit" to p(5), "revokeOthersAt" to JsonNull).toString())
        }
    }
    fun revoke(id: String) {
        s.devices.remove(id)
        s.revoked += s.tokens.filterValues { it == id }.keys
    }
    route("DELETE", "/api/v2/user/devices/([^/]+)") { call, m ->
        authed(call) { me ->
            val id = seg(m.groupValues[1])
            when (id) {
                me.id -> refuse(409, "DEVICE_IS_CURRENT")
                in s.devices -> { revoke(id); StubServer.Reply(204, ByteArray(0)) }
                else -> refuse(404, "NOT_FOUND")
            }
        }
    }
    route("DELETE", "/api/v2/user/devices") { call, _ -> authed(call) { me -> (s.devices.keys - me.id).forEach(::revoke); StubServer.Reply(204, ByteArray(0)) } }
    route("GET", "/api/v2/user/settings") { call, _ -> authed(call) { json(200, JsonObject(s.settings).toString()) } }
    route("PUT", "/api/v2/user/settings") { call, _ ->
        authed(call) {
            body(call).forEach { (section, v) -> s.settings[section] = JsonObject((s.settings[section] ?: obj()) + v.jsonObject) }
            json(200, JsonObject(s.settings).toString())
        }
    }
    fun language() = obj("preferredLanguage" to p(s.language), "effective" to p(s.language ?: "en")).toString()
    route("GET", "/api/v2/user/language") { call, _ -> authed(call) { json(200, language()) } }
    route("PUT", "/api/v2/user/language") { call, _ ->
        authed(call) { s.language = (body(call)["preferredLanguage"] as? JsonPrimitive)?.takeIf { it.isString }?.content; json(200, language()) }
    }
}

/** The browser's visit to the connect page named by [url]: the code and state it hands back. */
fun StubServer.connect(url: String): Pair<String, String> {
    val o = Json.parseToJsonElement(java.net.URL("$origin/app/connect?" + java.net.URI(url).rawQuery).readText()).jsonObject
    return o.getValue("code").jsonPrimitive.content to o.getValue("state").jsonPrimitive.content
}

/**
 * The title and audio URL of the queue [item] as the server resolves it: the episode of the show page
 * (`api/v2/podcasts/<slug>/page.json`) whose podcast is the item's parent, or the chapter of the book page
 * (`api/v2/audiobooks/<slug>/page.json`) by its number; nothing when the data folder serves neither.
 */
private fun StubServer.served(item: JsonObject): Map<String, JsonElement> {
    val chapter = item.s("kind") == "CHAPTER"
    val (folder, owner) = if (chapter) "audiobooks" to "audiobook" else "podcasts" to "podcast"
    val page = data?.resolve("api/v2/$folder")?.toFile()?.listFiles().orEmpty().map { it.resolve("page.json") }.filter { it.isFile }
        .map { Json.parseToJsonElement(it.readText()).jsonObject }.firstOrNull { (it[owner] as? JsonObject)?.s("id") == item.s("parentId") } ?: return emptyMap()
    val rows = if (chapter) (page[owner] as JsonObject)["chapters"] else page["episodes"]
    val found = (rows as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        .firstOrNull { if (chapter) it.s("sectionNumber") == item.s("chapterNumber") else it.s("id") == item.s("id") } ?: return emptyMap()
    return listOf("title" to found.s("title"), "audioUrl" to found.s(if (chapter) "listenUrl" else "audioUrl")).mapNotNull { (k, v) -> v?.let { k to p(it) } }.toMap()
}
