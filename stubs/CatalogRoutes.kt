// Stand-in for the app API's catalog pages and the station catalog origin. Pages (home, audiobook
// page, radio hub, countries, country stations, genre, podcast and book hubs, publisher, artist,
// charts, on-air artists, radio guide, popular soundbites) come from the server's data folder, one
// file per page at its API path holding the page's `data` object (`api/v2/home/page.json`); a file
// named with the query (`api/v2/radio-guide/page?day=3.json`) wins over the bare one. The station
// catalog's manifest, gzipped NDJSON snapshot and changes are computed from `catalog/stations.json`:
// an array of station rows (RowWire keys: id, slug, name, stream, ..., v), where a row with
// `"deleted": true` is a removed station; `catalog/manifest.json`, when present, is served as the
// manifest instead.
package com.talsatix.stubs

import com.talsatix.shared.catalog.stations.CatalogDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream

internal fun StubServer.catalogRoutes() {
    val pages = "/api/v2/(home/page|audiobooks/[^/]+/page|radio/hub/page|locations/countries" +
        "|location/country-stations/[^/]+/page|genres/[^/]+/page|podcasts/hub/page|audiobooks/hub/page" +
        "|podcast-publishers/[^/]+/page|artists/[^/]+/page|charts|live/onair/artists|radio-guide/page|soundbites/popular)"
    route("GET", pages) { call, _ ->
        val query = call.query.entries.joinToString("&") { "${it.key}=${it.value}" }
        val file = listOf("${call.path}?$query.json", "${call.path}.json")
            .mapNotNull { data?.resolve(it.removePrefix("/"))?.toFile()?.takeIf { f -> f.isFile } }.firstOrNull()
            ?: return@route StubServer.json(404, """{"error":"NOT_FOUND"}""")
        val body = """{"success":true,"data":${file.readText()}}"""
        val etag = "\"${Integer.toHexString(body.hashCode())}\""
        if (call.header("If-None-Match") == etag) StubServer.Reply(304, ByteArray(0), mapOf("ETag" to etag))
        else StubServer.json(200, body, mapOf("ETag" to etag))
    }

    route("GET", "/api/v2/catalog/stations/manifest") { _, _ ->
        val given = data?.resolve("catalog/manifest.json")?.toFile()?.takeIf { it.isFile }?.readText()
        val snap = catalogSnapshot()
        val manifest = given ?: buildJsonObject {
            put("schema", 1)
            put("url", snap.first)
            put("sha256", MessageDigest.getInstance("SHA-256").digest(snap.second).joinToString("") { "%02x".format(it) })
        }.toString()
        StubServer.json(200, """{"success":true,"data":$manifest}""")
    }
    route("GET", "/api/v2/catalog/stations/snapshot/[^/]+") { _, _ ->
        StubServer.Reply(200, catalogSnapshot().second, mapOf("Content-Type" to "application/gzip"))
    }
    route("GET", "/api/v2/catalog/stations/changes") { call, _ ->
        val since = call.query["since"]?.substringBefore('-')?.toLongOrNull() ?: return@route StubServer.json(410, "{}")
        val all = catalogRows()
        val changed = all.filter { it["v"]!!.jsonPrimitive.long > since }
        val (gone, up) = changed.partition { it.deleted }
        val data = buildJsonObject {
            put("cursor", "${maxOf(since, all.maxOfOrNull { it["v"]!!.jsonPrimitive.long } ?: 0)}-c")
            put("upserts", JsonArray(up))
            put("deletes", JsonArray(gone.map { it["id"]!! }))
            put("more", false)
            put("check", digestOf(all.filterNot { it.deleted }))
        }
        StubServer.json(200, """{"success":true,"data":$data}""")
    }
}

private val JsonObject.deleted: Boolean get() = (this["deleted"] as? JsonPrimitive)?.boolean == true

/** The station rows the server holds, deleted ones included. */
private fun StubServer.catalogRows(): List<JsonObject> =
    data?.resolve("catalog/stations.json")?.toFile()?.takeIf { it.isFile }
        ?.let { (Json.parseToJsonElement(it.readText()) as JsonArray).map { r -> r as JsonObject } }.orEmpty()

private fun digestOf(rows: List<JsonObject>): JsonObject {
    val d = CatalogDigest()
    rows.forEach { d.add((it["id"] as JsonPrimitive).content, it["v"]!!.jsonPrimitive.long) }
    return buildJsonObject { put("rows", d.count); put("digest", d.hex()) }
}

/** The snapshot's path and gzipped NDJSON bytes: header, the live stations, trailer with count and digest. */
private fun StubServer.catalogSnapshot(): Pair<String, ByteArray> {
    val all = catalogRows()
    val live = all.filterNot { it.deleted }
    val top = all.maxOfOrNull { it["v"]!!.jsonPrimitive.long } ?: 0
    val lines = buildList {
        add(buildJsonObject { put("t", "h"); put("schema", 1); put("version", "v$top"); put("cursor", "$top-c") })
        addAll(live)
        add(JsonObject(digestOf(live) + ("t" to JsonPrimitive("e"))))
    }
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { gz -> lines.forEach { gz.write("$it\n".toByteArray()) } }
    val bytes = out.toByteArray()
    val path = "/api/v2/catalog/stations/snapshot/s1-%012d-%08x.ndjson.gz".format(top, bytes.contentHashCode())
    return path to bytes
}
