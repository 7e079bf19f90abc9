/*
 * Turns each outbox entry into the authenticated SyncRequest that pushes it to the server, and
 * builds the GET requests that pull the library snapshot, recent history, listening state and
 * position pages. forEntry picks the method, route and JSON body from the entry's op. Every key or
 * id placed in a path first goes through segment, and every millisecond position or duration goes
 * through seconds. Only the pull builders pass an etag; every outbox write sends null there.
 * Queue, show-prefs and bookmark writes also need the caller to pass a payload of the matching
 * kind.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId

object OutboxRequests {

    /**
     * The request that carries [entry] to the server. Listening writes (queue,
     * show prefs, bookmarks) take their value from [payload], which must be the
     * matching [ListeningPayload] kind.
     */
    fun forEntry(
        account: AccountId,
        entry: OutboxEntry,
        sentAtMs: Long,
        payload: ListeningPayload? = null,
    ): SyncRequest {
        // Encoded once and shared by every branch that builds a path, so "a/b" becomes "a%2Fb".
        // The station add still sends the raw itemKey, because it goes in the JSON body rather
        // than the path.
        val key = segment(entry.itemKey)
        return when (entry.op) {
            OutboxOp.FAVOURITE_STATION ->
                if (entry.desiredOn == true) {
                    post(account, "/api/v2/user/favorites/stations", JsonBody.obj("stationId" to entry.itemKey))
                } else {
                    call(account, "DELETE", "/api/v2/user/favorites/stations/$key", null)
                }

            OutboxOp.FAVOURITE_BOOK ->
                call(
                    account,
                    if (entry.desiredOn == true) "POST" else "DELETE",
                    "/api/v2/audiobooks/$key/favorite",
                    null,
                )

            // Both directions use the same PUT route, and a null desiredOn sends subscribed=false.
            OutboxOp.SUBSCRIPTION ->
                call(
                    account,
                    "PUT",
                    "/api/v2/user/podcasts/$key/subscription",
                    JsonBody.obj("subscribed" to (entry.desiredOn == true)),
                )

            OutboxOp.POSITION_EPISODE -> {
                // The podcast is part of the route, so an entry without one cannot be sent.
                val podcast = checkNotNull(entry.parentId) { "an episode position has a podcast" }
                val path = "/api/v2/podcasts/${segment(podcast)}/episodes/$key/progress"
                // A finished mark is a flag-only PUT; anything else POSTs the
                // position and duration.
                if (entry.completed == true) {
                    call(
                        account,
                        "PUT",
                        path,
                        JsonBody.obj(
                            "isCompleted" to true,
                            "changedAt" to entry.changedAtMs,
                            "sentAt" to sentAtMs,
                        ),
                    )
                } else {
                    // positionMs 90500 becomes 90, and null becomes 0. A duration of 100000000 ms
                    // becomes 100000 s and is clamped to 86400. A null durationMs stays null,
                    // because ?. skips seconds.
                    post(
                        account,
                        path,
                        JsonBody.obj(
                            "currentPosition" to entry.positionMs.seconds(),
                            "duration" to entry.durationMs?.seconds(),
                            "changedAt" to entry.changedAtMs,
                            "sentAt" to sentAtMs,
                        ),
                    )
                }
            }

            OutboxOp.POSITION_BOOK ->
                post(
                    account,
                    "/api/v2/audiobooks/$key/progress",
                    JsonBody.obj(
                        "chapterId" to entry.chapterId,
                        "chapterNumber" to entry.chapterNumber,
                        "currentPosition" to entry.positionMs.seconds(),
                        "duration" to entry.durationMs?.seconds(),
                        "changedAt" to entry.changedAtMs,
                        "sentAt" to sentAtMs,
                    ),
                )

            OutboxOp.QUEUE -> {
                // as? yields null both for a missing payload and for a payload of another kind, so
                // either case throws IllegalStateException before any request is built.
                val queue = payload as? ListeningPayload.Queue
                    ?: error("a queue write has its list")
                call(account, "PUT", "/api/v2/user/listening/queue", queueBody(queue.slots, entry.changedAtMs, sentAtMs))
            }

            OutboxOp.SHOW_PREFS -> {
                val prefs = payload as? ListeningPayload.Prefs
                    ?: error("a show write has its row")
                call(account, "PUT", "/api/v2/user/listening/show-prefs/$key", prefsBody(prefs.prefs, entry.changedAtMs, sentAtMs))
            }

            OutboxOp.BOOKMARK -> {
                val bookmark = payload as? ListeningPayload.Bookmark
                    ?: error("a bookmark write has its value")
                call(account, "PUT", "/api/v2/user/listening/bookmarks/$key", bookmarkBody(bookmark, entry.changedAtMs, sentAtMs))
            }

            // A saved episode goes through the episode bookmark route with a zero timestamp.
            OutboxOp.SAVED_EPISODE -> {
                // As with episode positions, a missing parentId throws IllegalStateException,
                // because the podcast is part of the route.
                val podcast = checkNotNull(entry.parentId) { "a saved episode has a podcast" }
                val path = "/api/v2/user/podcasts/${segment(podcast)}/episodes/$key/bookmark"
                if (entry.desiredOn == true) {
                    call(account, "PUT", path, JsonBody.obj("timestamp" to 0))
                } else {
                    call(account, "DELETE", path, null)
                }
            }

            // Here itemKey is sent as clientId in the body rather than in the path, and a null
            // parentId goes out as a null stationId.
            OutboxOp.HISTORY ->
                post(
                    account,
                    "/api/v2/user/history",
                    JsonBody.obj(
                        "stationId" to entry.parentId,
                        "duration" to entry.listenSeconds,
                        "clientId" to entry.itemKey,
                        "startedAt" to entry.startedAtMs,
                        "sentAt" to sentAtMs,
                    ),
                )
        }
    }

    /** The whole library snapshot. */
    fun snapshot(account: AccountId, etag: String?): SyncRequest =
        SyncRequest(account, "GET", "/api/v2/user/library/snapshot", null, etag, authenticated = true)

    /** Recent play history. */
    fun history(account: AccountId, etag: String?): SyncRequest =
        SyncRequest(
            account,
            "GET",
            "/api/v2/user/history/recent?limit=$HISTORY_PULL_LIMIT",
            null,
            etag,
            authenticated = true,
        )

    /** Cross-device listening state — the queue, shows, bookmarks, saved episodes. */
    fun listening(account: AccountId, etag: String?): SyncRequest =
        SyncRequest(account, "GET", "/api/v2/user/listening", null, etag, authenticated = true)

    /** Episode positions, resumed from [cursor] when there is one. */
    fun positions(account: AccountId, cursor: String?): SyncRequest =
        SyncRequest(
            account,
            "GET",
            if (cursor == null) "/api/v2/user/positions" else "/api/v2/user/positions?since=${segment(cursor)}",
            null,
            null,
            authenticated = true,
        )

    private fun post(account: AccountId, path: String, body: String?) =
        call(account, "POST", path, body)

    /**
     * Outbox writes never carry an etag; only snapshot, history and listening pass one through.
     */
    private fun call(account: AccountId, method: String, path: String, body: String?) =
        SyncRequest(account, method, path, body, null, authenticated = true)

    /** The store keeps positions in ms, the server takes seconds; clamped to 0..one day. */
    private fun Long?.seconds(): Long = ((this ?: 0L) / 1000).coerceIn(0, MAX_SECONDS)

    /** Percent-encodes [text] so it stays a single URL path segment. */
    internal fun segment(text: String): String = buildString {
        // Works on UTF-8 bytes, so a multi-byte character yields one escape per byte, for example
        // "é" becomes "%C3%A9". Masking with 0xFF keeps each value in 0..255, since Kotlin bytes
        // are signed and non-ASCII bytes would otherwise be negative.
        for (byte in text.encodeToByteArray()) {
            val c = byte.toInt() and 0xFF
            // Only ASCII letters, digits and -._~ pass through unchanged. padStart keeps two hex
            // digits for small bytes, so a newline becomes "%0A", not "%A".
            when (c.toChar()) {
                in 'A'..'Z', in 'a'..'z', in '0'..'9', '-', '.', '_', '~' -> append(c.toChar())
                else -> append('%').append(c.toString(16).uppercase().padStart(2, '0'))
            }
        }
    }

    /**
     * 86400, the number of seconds in one day, and the upper bound that seconds clamps to.
     */
    private const val MAX_SECONDS = 24L * 60 * 60
}
