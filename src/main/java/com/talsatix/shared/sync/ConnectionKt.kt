package com.talsatix.shared.sync

// The paths whose GET answers 404 while the server has reads off.
private val READS_OFF_PREFIXES: List<String> =
    listOf(
        "/api/v2/user/library/snapshot",
        "/api/v2/user/positions",
    )

/// The history-read path; a 404 here means the server has no history
/// endpoint, not that the server is down.
public const val HISTORY_READ_PATH = "/api/v2/user/history/recent"

/**
 * True when a GET answered 404 at one of the reads-off paths: a signal about
 * those reads, not about whether the server is reachable. A 404 on any other
 * path is not covered here.
 */
public fun isReadsOff(request: SyncRequest, answer: SyncAnswer.Http): Boolean {
    // Only a GET answered with 404 qualifies. Any other method or status returns false.
    if (request.method != "GET" || answer.status != 404) return false
    // This is a prefix match, so longer paths under these prefixes, such as ones with ids or a
    // query, also count.
    return READS_OFF_PREFIXES.any { request.path.startsWith(it) }
}

/**
 * True when a GET answered 404 at the history-read path: a server without the
 * history endpoint, which must not count as down. Scoped to this path so an
 * unrelated 404 is judged as usual.
 */
public fun isHistoryAbsent(request: SyncRequest, answer: SyncAnswer.Http): Boolean =
    request.method == "GET" &&
        answer.status == 404 &&
        request.path.startsWith(HISTORY_READ_PATH)

/**
 * Whether this request/answer pair means the server is down. No HTTP answer at
 * all is down. Otherwise 304, an empty 204, and the reads-off and
 * history-absent 404s are reachable; 5xx, redirects (3xx), and any other
 * non-JSON answer are down.
 */
public fun isServerDown(request: SyncRequest, answer: SyncAnswer): Boolean {
    val http = answer as? SyncAnswer.Http ?: return true
    // These exemptions come before the JSON check, so an empty 204 or a non-JSON 404 on these
    // paths does not count as down.
    if (http.status == 304) return false
    if (http.status == 204 && http.body.isEmpty()) return false
    if (isReadsOff(request, http)) return false
    if (isHistoryAbsent(request, http)) return false
    // Any JSON answer that is not 3xx or 5xx counts as reachable here, including JSON 4xx
    // refusals.
    return http.status >= 500 || http.status in 300..399 || !isJson(http.contentType)
}
