// Stand-in for the app API's library-area pages: station page, profile and schedule; show
// page (page and sort applied) and episode page; chapters; a soundbite by code, its outline and my
// soundbites; collections hub and detail; the followed feeds list. Content comes from the server's
// data folder, one file per page at its API path: `api/v2/stations/<slug>/page.json` holds the
// page's `data` object, a soundbite outline is `api/v2/soundbites/<code>/outline.bin`. ETag and 304.
package com.talsatix.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Episodes per show page. */
internal const val SHOW_PAGE_SIZE = 20

internal fun StubServer.libraryRoutes() {
    val pages = "/api/v2/(stations/[^/]+/(page|profile|schedule)|podcasts/[^/]+/episodes/[^/]+/(page|chapters)" +
        "|soundbites/[a-z0-9]{6}|me/soundbites|collections/[^/]+/page|user/podcasts/feeds)"
    route("GET", pages) { call, _ -> page(call, content(call.path)) }
    route("GET", "/api/v2/podcasts/[^/]+/page") { call, _ -> page(call, content(call.path)?.let { showPage(it, call.query) }) }
    route("GET", "/api/v2/soundbites/[a-z0-9]{6}/outline") { call, _ ->
        data?.resolve(call.path.removePrefix("/") + ".bin")?.toFile()?.takeIf { it.isFile }
            ?.let { StubServer.Reply(200, it.readBytes(), mapOf("Content-Type" to "application/octet-stream")) }
            ?: StubServer.json(404, """{"error":"NOT_FOUND"}""")
    }
}

/** The `data` object kept for [path], or null when the content holds none. */
private fun StubServer.content(path: String): JsonObject? =
    data?.resolve(path.removePrefix("/") + ".json")?.toFile()?.takeIf { it.isFile }
        ?.let { Json.parseToJsonElement(it.readText()) as JsonObject }

/** The envelope around [d], with its ETag; 304 when the caller already holds it. */
private fun page(call: StubServer.Call, d: JsonObject?): StubServer.Reply {
    d ?: return StubServer.json(404, """{"error":"NOT_FOUND"}""")
    val body = """{"success":true,"data":$d}"""
    val etag = "\"${Integer.toHexString(body.hashCode())}\""
    if (call.header("If-None-Match") == etag) return StubServer.Reply(304, ByteArray(0), mapOf("ETag" to etag))
    return StubServer.json(200, body, mapOf("ETag" to etag))
}

/** The show's episodes sorted by `sort` (newest by default) and cut to `page`. */
private fun showPage(d: JsonObject, query: Map<String, String>): JsonObject {
    val sort = query["sort"] ?: "newest"
    fun JsonElement.field(k: String) = (this as JsonObject)[k]?.jsonPrimitive
    val all = (d["episodes"] as? JsonArray).orEmpty().let { eps ->
        when (sort) {
            "oldest" -> eps.sortedBy { it.field("publishedAt")?.contentOrNull }
            "series" -> eps.sortedWith(compareBy({ it.field("seasonNumber")?.intOrNull }, { it.field("episodeNumber")?.intOrNull }))
            else -> eps.sortedByDescending { it.field("publishedAt")?.contentOrNull }
        }
    }
    val page = query["page"]?.toIntOrNull() ?: 1
    val total = maxOf(1, (all.size + SHOW_PAGE_SIZE - 1) / SHOW_PAGE_SIZE)
    return JsonObject(
        d + mapOf(
            "episodes" to JsonArray(all.drop((page - 1) * SHOW_PAGE_SIZE).take(SHOW_PAGE_SIZE)),
            "sort" to JsonPrimitive(sort),
            "pagination" to buildJsonObject {
                put("page", page)
                put("totalPages", total)
                put("hasNext", page < total)
            },
        ),
    )
}
