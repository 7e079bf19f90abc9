/*
 * Sends requests for configured hosts to replacement origins, and passes every request to [inner]
 * in the end.
 */
package com.talsatix.shared.sources

/**
 * The setting that points fixed outside hosts elsewhere: a URL whose host is a key of [origins]
 * (or under it, `de1.api.radio-browser.info` under `api.radio-browser.info`) is fetched from that
 * origin, e.g. `http://127.0.0.1:8080`, path and query kept. Other URLs go to [inner] unchanged.
 */
class RoutedSourceTransport(
    private val inner: SourceTransport,
    private val origins: Map<String, String>,
) : SourceTransport {
    override fun fetch(request: SourceRequest): SourceAnswer {
        val host = SourceUrl.parse(request.url)?.host ?: return inner.fetch(request)
        val origin = origins.entries.firstOrNull { host == it.key || host.endsWith(".${it.key}") }?.value
            ?: return inner.fetch(request)
        // Everything from the first slash after the scheme is kept, so a bare host maps to the
        // origin alone; the first matching map entry wins.
        return inner.fetch(request.copy(url = origin + request.url.substringAfter("://").dropWhile { it != '/' }))
    }
}
