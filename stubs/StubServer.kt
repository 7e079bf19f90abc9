// Stand-in for every server the core talks to: the app's API, the sign-in connect page, the
// station catalog origin, Radio Browser, Deezer and podcast feed hosts. One JDK HttpServer on
// 127.0.0.1 at a free port; each area's paths are answered by a `StubServer.xxxRoutes()` file
// beside this one. Writes are kept in memory and read back.
package com.talsatix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Path

/** A stand-in HTTP server on 127.0.0.1; [data] is the content folder (stubs/data) it serves from. */
class StubServer(val data: Path? = null) : AutoCloseable {
    /** One request as the handlers see it. */
    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        val text: String get() = body.decodeToString()
        fun header(name: String): String? = headers[name.lowercase()]
    }

    /** One answer. */
    class Reply(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val path: Regex, val handle: (Call, MatchResult) -> Reply)

    private val routes = mutableListOf<Route>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every request seen, as "METHOD /path", in order. */
    val seen: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Base URL of this server, e.g. http://127.0.0.1:PORT */
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        syncRoutes()
        server.createContext("/") { ex -> serve(ex) }
        playerRoutes()
        sourceRoutes()
        catalogRoutes()
        libraryRoutes()
        miscRoutes()
        server.start()
    }

    /** Answers [method] requests whose path matches [path] in full. */
    fun route(method: String, path: String, handle: (Call, MatchResult) -> Reply) {
        routes += Route(method, Regex(path), handle)
    }

    private fun serve(ex: HttpExchange) {
        val call = Call(
            ex.requestMethod,
            ex.requestURI.rawPath,
            ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            },
            ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
            ex.requestBody.readBytes(),
        )
        seen += "${call.method} ${call.path}"
        val reply = try {
            routes.firstNotNullOfOrNull { r ->
                if (r.method != call.method) null else r.path.matchEntire(call.path)?.let { r.handle(call, it) }
            } ?: json(404, """{"error":"NOT_FOUND"}""")
        } catch (e: Exception) {
            json(500, """{"error":"STUB_FAILED"}""")
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val empty = reply.status == 304 || reply.status == 204 || call.method == "HEAD"
        ex.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
        if (!empty) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        /** A JSON answer. */
        fun json(status: Int, body: String, headers: Map<String, String> = emptyMap()): Reply =
            Reply(status, body.toByteArray(), headers + ("Content-Type" to "application/json"))
    }
}
