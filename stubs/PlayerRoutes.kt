// The player's paths on the stand-in server: a station's live view (what is on air), the
// playback failure report, and Deezer's track search for song covers. Content is set by the
// caller through [StubServer.player]; reports are kept in [StubServer.seen].
package com.talsatix.stubs

import java.util.concurrent.ConcurrentHashMap

/** What the player paths answer: on-air song per station id, Deezer tracks by "artist title". */
class PlayerContent {
    /** Station id to its on-air song: title, artist, artwork URL. */
    val onAir: MutableMap<String, Triple<String, String, String>> = ConcurrentHashMap()
    /** Deezer tracks: (artist, title) to cover URL. */
    val deezer: MutableMap<Pair<String, String>, String> = ConcurrentHashMap()
}

private val contents = java.util.WeakHashMap<StubServer, PlayerContent>()

/** The player content this server answers with. */
val StubServer.player: PlayerContent get() = synchronized(contents) { contents.getOrPut(this) { PlayerContent() } }

internal fun StubServer.playerRoutes() {
    route("GET", "/api/v2/stations/([^/]+)/live") { _, m ->
        val id = m.groupValues[1]
        val song = player.onAir[id]
            ?.let { (t, a, art) -> """{"kind":"song","title":"$t","artist":"$a","artworkUrl":"$art"}""" } ?: "null"
        StubServer.json(200, """{"success":true,"data":{"version":1,"stationId":"$id","current":$song,"recent":[]}}""")
    }
    route("POST", "/api/v2/playback-failures") { _, _ -> StubServer.json(202, """{"data":{}}""") }
    // Only the artist must appear in q, as a case-sensitive substring, and the title is never
    // checked. Deezer's own track search matches the whole query against title, artist and album.
    route("GET", "/search/track") { call, _ ->
        val rows = player.deezer.filter { (k, _) -> call.query["q"].orEmpty().contains(k.first) }.map { (k, cover) ->
            """{"title":"${k.second}","artist":{"name":"${k.first}"},"album":{"cover_xl":"$cover"}}"""
        }
        StubServer.json(200, """{"data":[${rows.joinToString(",")}]}""")
    }
}
