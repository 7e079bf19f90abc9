package com.talsatix.shared.sources

import com.talsatix.shared.platform.ocNowMs
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException

/**
 * fetch() llevado al wire sobre HttpURLConnection.
 *
 *  - Sin redirects automáticos ni caché: cada salto lo decide [SourceFetch].
 *  - GZIP se negocia aquí y el tope de bytes se mide tras descomprimir.
 *  - Plazo total: además del read timeout, la lectura se corta al pasar el deadline.
 *  - Con `publicOnly`, un host que resuelve a una dirección privada se bloquea.
 */
class HttpSourceTransport private constructor(
    private val userAgent: String,
    private val connectTimeoutMs: Int,
    private val publicOnly: Boolean,
    private val nowMs: () -> Long,
) : SourceTransport {

    constructor(userAgent: String) : this(userAgent, CONNECT_TIMEOUT_MS, true, ::ocNowMs)

    /**
     * allowLoopback turns off the whole private-address check, not just loopback.
     */
    internal constructor(userAgent: String, allowLoopback: Boolean, nowMs: () -> Long = ::ocNowMs) : this(
        userAgent,
        CONNECT_TIMEOUT_MS,
        !allowLoopback,
        nowMs,
    )

    override fun fetch(request: SourceRequest): SourceAnswer {
        // Un CookieHandler global haría viajar cookies entre vuelos; el estado de
        // cookies es global al proceso, así que se rechaza en vez de ignorar.
        if (CookieHandler.getDefault() != null) return SourceAnswer.Refused(RefusalReason.POLICY)

        // A zero or negative cap or timeout is refused before touching the network.
        if (request.maxBytes <= 0 || request.timeoutMs <= 0) {
            return SourceAnswer.Refused(RefusalReason.POLICY)
        }
        // One deadline covers the whole fetch, and every hop and every read shares it.
        val deadlineMs = nowMs() + request.timeoutMs
        return SourceFetch.run(request, nowMs, publicOnly) { url, remainingTimeoutMs ->
            hop(request, url, remainingTimeoutMs, deadlineMs)
        }
    }

    private fun hop(request: SourceRequest, url: String, remainingTimeoutMs: Int, deadlineMs: Long): SourceHop {
        val uri = runCatching { URI(url) }.getOrElse { return SourceHop.Failed }
        // A URI without a host counts as private and is blocked.
        if (publicOnly && uri.host.resolvesPrivately()) return SourceHop.Blocked
        val connection = try {
            uri.toURL().openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return SourceHop.Failed
        }

        return try {
            with(connection) {
                // Nunca se sigue un redirect aquí.
                instanceFollowRedirects = false
                useCaches = false
                // Connecting may never take longer than what is left of the overall budget.
                connectTimeout = minOf(connectTimeoutMs, remainingTimeoutMs)
                readTimeout = remainingTimeoutMs
                requestMethod = request.method.name
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept", request.accept ?: "*/*")
                setRequestProperty("Accept-Encoding", "gzip")
                request.ifNoneMatch?.let { setRequestProperty("If-None-Match", it) }
                request.ifModifiedSince?.let { setRequestProperty("If-Modified-Since", it) }
            }

            val status = connection.responseCode
            // Names are lowercased so lookups like content-encoding match, and a repeated header
            // keeps its last value. The null key, which is the status line, is dropped.
            val headers = connection.headerFields
                .mapNotNull { (name, values) -> if (name == null || values.isEmpty()) null else name.lowercase(Locale.ROOT) to values.last() }
                .toMap()

            // No body is read for HEAD, 304 or any 3xx.
            if (request.method == SourceMethod.HEAD || status == 304 || status in 300..399) {
                return SourceHop.Response(status, headers, ByteArray(0))
            }
            // Content-Length solo sirve sin gzip: un body comprimido crece al
            // descomprimirse, y ese caso lo mide readCapped.
            if (connection.contentLengthLong > request.maxBytes && !isGzip(headers)) {
                return SourceHop.TooLarge
            }
            // Error statuses read errorStream, and a missing stream yields an empty body.
            val raw = (if (status >= 400) connection.errorStream else connection.inputStream) ?: run {
                return SourceHop.Response(status, headers, ByteArray(0))
            }
            val body = (if (isGzip(headers)) GZIPInputStream(raw) else raw)
                .use { it.readCapped(request.maxBytes, deadlineMs) }
                ?: return SourceHop.TooLarge                  // medido DESPUÉS de descomprimir
            SourceHop.Response(status, headers, body)
        } catch (_: SocketTimeoutException) {
            SourceHop.TimedOut
        } catch (_: DeadlineExceeded) {
            SourceHop.TimedOut
        } catch (_: ZipException) {
            SourceHop.Failed
        } catch (_: IOException) {
            SourceHop.Failed
        } finally {
            // Runs on every path, including the early returns inside try.
            connection.disconnect()
        }
    }

    /**
     * Extends IOException so readCapped can throw it. It must stay caught before the IOException
     * branch to map to TimedOut.
     */
    private class DeadlineExceeded : IOException()

    private fun isGzip(headers: Map<String, String>): Boolean =
        headers["content-encoding"]?.trim()?.equals("gzip", ignoreCase = true) == true

    private fun InputStream.readCapped(maxBytes: Int, deadlineMs: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (true) {
            // The deadline is checked only between chunks. A single blocked read is bounded by
            // readTimeout.
            if (nowMs() > deadlineMs) throw DeadlineExceeded()
            val read = read(chunk)
            if (read < 0) return out.toByteArray()
            // Exactly maxBytes is accepted: with a cap of 10000, chunks of 8192 + 1808 pass, and
            // one more byte returns null.
            if (out.size() + read > maxBytes) return null
            out.write(chunk, 0, read)
        }
    }

    private fun String?.resolvesPrivately(): Boolean {
        if (this == null) return true
        val addresses = runCatching { InetAddress.getAllByName(this) }.getOrElse { return false }
        // Basta con que una de las direcciones sea privada.
        return addresses.any { SourcePolicy.isPrivateAddress(it.address) }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
    }
}
