package com.talsatix.shared.sync

import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceToken
import com.talsatix.shared.auth.DeviceWire

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI

import kotlin.math.max

/**
 * Java-HttpURLConnection [SyncTransport]. It enforces its mitigations FAIL-CLOSED:
 *
 * Mitigations:
 *  - never follows a redirect (`instanceFollowRedirects = false`) — a 3xx surfaces as a
 *    verdict, never a second request;
 *  - 10 s connect / 20 s read timeouts (at least 30 s read for a binary upload), caches off;
 *  - the full request URL is rebuilt from the configured [base] + each op's path, and
 *    rejected unless scheme+host+port match and it carries no userinfo or fragment;
 *  - the op path is asserted a fixed `/api/v2/…` path: no encoded traversal
 *    (`%2e`/`%5c`/`%00`) and no userinfo — a hostile path is refused; an encoded `/`, `@`
 *    or `#` inside one segment (as [OutboxRequests.segment] writes them) passes;
 *  - the bearer is attached only to an authenticated request, only from
 *    [Credentials.tokenFor];
 *  - an answer [DeviceWire.isRevoked] flags on an authenticated request is reported via
 *    [Credentials.revoked];
 *  - a cookie handler is refused (`CookieHandler` default must be null);
 *  - a response whose declared length exceeds [MAX_BODY_BYTES] is rejected BEFORE reading,
 *    and the body read is byte-capped.
 *
 * Refusals THROW ([RefusedRequest] / [NoToken]); transport failures map to
 * [SyncAnswer.Unreachable].
 */
class HttpSyncTransport private constructor(
    origin: String,
    private val credentials: Credentials,
    private val readTimeoutMs: Int,
    allowLoopbackHttp: Boolean,
    private val userAgent: String? = null,
) : SyncTransport {

    private val base: URI = parseOrigin(origin, allowLoopbackHttp)

    /** Production constructor: 20 s read timeout, no override. */
    constructor(
        origin: String,
        credentials: Credentials,
    ) : this(origin, credentials, READ_TIMEOUT_MS, allowLoopbackHttp = false)

    constructor(
        origin: String,
        credentials: Credentials,
        userAgent: String,
    ) : this(origin, credentials, READ_TIMEOUT_MS, allowLoopbackHttp = false, userAgent = userAgent)

    constructor(
        origin: String,
        credentials: Credentials,
        allowLoopbackHttp: Boolean,
        readTimeoutMs: Int,
        userAgent: String? = null,
    ) : this(origin, credentials, readTimeoutMs, allowLoopbackHttp = allowLoopbackHttp, userAgent = userAgent)

    override fun exchange(request: SyncRequest): SyncAnswer {
        // Fail-closed gates — thrown, bearer-free.
        if (request.method !in METHODS) throw RefusedRequest("method")
        checkPath(request.path)
        // Checked on every call because a default handler can be installed process-wide at any
        // time.
        if (CookieHandler.getDefault() != null) throw RefusedRequest("cookie handler")
        // A missing token throws before any connection is opened, so nothing is sent.
        val token: DeviceToken? = if (request.authenticated) {
            credentials.tokenFor(request.account) ?: throw NoToken()
        } else {
            null
        }
        val connection = prepare(request, token)
        // Body writes sit inside the try, so a failure while uploading maps to Unreachable just as
        // a failure while reading does.
        val answer = try {
            request.jsonBody?.let { body ->
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            request.binaryBody?.let { body ->
                connection.outputStream.use { it.write(body) }
            }
            read(connection)
        } catch (timeout: SocketTimeoutException) {
            // Subclass of IOException — ordered first only so the reason is diagnosable.
            return SyncAnswer.Unreachable(UnreachableReason.TIMEOUT)
        } catch (failure: IOException) {
            return SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
        } finally {
            // Runs on every path, including the early returns and a ResponseTooLarge throw.
            connection.disconnect()
        }
        // Revocation is reported only when a bearer was actually sent; an unauthenticated answer
        // never touches credentials.
        if (token != null && DeviceWire.isRevoked(answer)) {
            credentials.revoked(request.account, token)
        }
        return answer
    }

    internal fun prepare(request: SyncRequest, token: DeviceToken?): HttpURLConnection {
        // Checked again here because prepare is internal and can be called without going through
        // exchange.
        checkPath(request.path)
        // The base has no path, so this is the configured origin plus the op path; checkPath
        // already refuses a leading `//` that could turn the path into a new authority.
        val uri = URI("${base.scheme}://${base.rawAuthority}${request.path}")
        // URI.port is -1 when no port is written, so both sides must agree on an explicit port or
        // on its absence.
        val same = uri.scheme == base.scheme && uri.host == base.host &&
            uri.port == base.port && uri.rawUserInfo == null && uri.rawFragment == null
        if (!same) throw RefusedRequest("target")
        val connection = uri.toURL().openConnection() as HttpURLConnection
        // A 3xx comes back as an Http answer carrying its status.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        // Example: readTimeoutMs 5,000 with a binary body gives 30,000; 45,000 stays 45,000;
        // without a binary body 5,000 stays 5,000.
        connection.readTimeout = if (request.binaryBody != null) {
            max(readTimeoutMs, UPLOAD_READ_TIMEOUT_MS)
        } else {
            readTimeoutMs
        }
        // HttpURLConnection refuses PATCH: it goes as a POST carrying the method override.
        connection.requestMethod = if (request.method == "PATCH") "POST" else request.method
        if (request.method == "PATCH") connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        connection.setRequestProperty("Accept", "application/json")
        userAgent?.let { connection.setRequestProperty("User-Agent", it) }
        request.ifNoneMatch?.let { connection.setRequestProperty("If-None-Match", it) }
        request.idempotencyKey?.let { connection.setRequestProperty("Idempotency-Key", it) }
        token?.let { connection.setRequestProperty("Authorization", "Bearer ${it.reveal()}") }
        request.jsonBody?.let {
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
        }
        if (request.jsonBody == null && request.binaryBody == null && request.method != "GET") {
            connection.setRequestProperty("Content-Type", "application/json")
        }
        request.binaryBody?.let { body ->
            val contentType = request.contentType
            // A binary body needs its own content type and excludes a JSON body.
            if (request.jsonBody != null || contentType == null) throw RefusedRequest("body")
            connection.setRequestProperty("Content-Type", contentType)
            // Content-Length is fixed to body.size, which must equal the bytes written in
            // exchange, and the body is not buffered by the connection.
            connection.setFixedLengthStreamingMode(body.size)
            connection.doOutput = true
        }
        return connection
    }

    private fun read(connection: HttpURLConnection): SyncAnswer.Http {
        val status = connection.responseCode
        // contentLengthLong is -1 when no length is declared, so such a body passes this check and
        // is limited by readCapped alone.
        if (connection.contentLengthLong > MAX_BODY_BYTES) throw ResponseTooLarge()
        // errorStream can be null, for example with no error body; that case becomes an empty
        // body.
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val body = stream?.use { readCapped(it) }.orEmpty()
        return SyncAnswer.Http(
            status = status,
            contentType = connection.getHeaderField("Content-Type"),
            etag = connection.getHeaderField("ETag"),
            retryAfter = connection.getHeaderField("Retry-After"),
            body = body,
        )
    }

    /** Chunk-counting cap: the DECOMPRESSION-BOMB guard; content-length can lie, the read
     * count cannot. */
    private fun readCapped(stream: InputStream): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // With MAX_BODY_BYTES = 4,194,304, a chunk that would bring the total to 4,194,305
            // throws before it is buffered.
            if (out.size() + read > MAX_BODY_BYTES) throw ResponseTooLarge()
            out.write(buffer, 0, read)
        }
        // Decoding happens only after the full read, so a multi-byte UTF-8 character split across
        // two 8192-byte chunks is never cut.
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * Owned op paths are fixed: `/api/v2/` prefix, and none of the traversal/splice
     * characters that could move a request off its endpoint. Rejects: literal `..`, `//`,
     * `\`, `@`, `#`, and space/control characters; and any ENCODED variant that would decode
     * to `.`, `\` or NUL: `%2e`/`%5c`/`%00`. Fail-CLOSED —
     * a hostile path is refused as [RefusedRequest], never rewritten.
     */
    private fun checkPath(path: String) {
        if (!path.startsWith("/api/v2/")) throw RefusedRequest("path")
        if (path.contains("..") || path.contains("//")) throw RefusedRequest("path")
        if (path.contains('\\') || path.contains('@') || path.contains('#')) {
            throw RefusedRequest("path")
        }
        if (path.any { it.code < 0x20 || it.code == 0x7F || it == ' ' }) {
            throw RefusedRequest("path")
        }
        // Encoded traversal: decodes to ., \ or NUL. An encoded / @ # keeps a key one segment.
        if (ENCODED_DANGER.containsMatchIn(path)) throw RefusedRequest("path")
    }

    companion object {
        /** Connect timeout in milliseconds. */
        const val CONNECT_TIMEOUT_MS: Int = 10_000

        /** Default read timeout in milliseconds. */
        const val READ_TIMEOUT_MS: Int = 20_000

        /** Minimum read timeout for a binary-upload request: [prepare] applies
         * [max]`(readTimeoutMs, this)`, so no caller can shorten it. */
        const val UPLOAD_READ_TIMEOUT_MS: Int = 30_000

        /** Declared-length AND accumulated-read cap for a response body. */
        const val MAX_BODY_BYTES: Int = 4 * 1024 * 1024
        /**
         * Any other method, HEAD and OPTIONS included, is refused before a connection is opened.
         */
        private val METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE")

        /** Encoded bytes that must never reach the URL: `%2e` dot, `%5c` backslash, `%00` NUL,
         * in either hex case. Any other `%XX` passes. */
        private val ENCODED_DANGER = Regex("%(2e|5c|00)", RegexOption.IGNORE_CASE)

        private fun parseOrigin(origin: String, allowLoopbackHttp: Boolean): URI {
            val parsed = try {
                URI(origin)
            } catch (error: Exception) {
                throw RefusedRequest("origin")
            }
            val structuralOk = parsed.rawPath.isNullOrEmpty() &&
                parsed.rawQuery == null && parsed.rawFragment == null &&
                parsed.rawUserInfo == null && parsed.host != null
            val https = parsed.scheme == "https"
            val loopback = allowLoopbackHttp && parsed.scheme == "http" &&
                parsed.host == "127.0.0.1"
            if (!structuralOk || (!https && !loopback)) throw RefusedRequest("origin")
            return parsed
        }
    }
}
