package com.talsatix.shared.sources

import com.talsatix.shared.net.percentEncode
import com.talsatix.shared.player.songart.deezerCover
import com.talsatix.shared.player.songart.songTrackMatches
import com.talsatix.shared.store.StoreLock
import com.talsatix.shared.store.newStoreLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Looks up song cover art on Deezer's public search API. Every request passes the source policy
 * check and the per-host budget, with a response size cap and a timeout. A 429 or a quota error
 * starts an in-memory cooldown during which lookups answer [DirectArt.Busy]; no retry runs inside
 * the call.
 */
class DeezerDirect(
    private val transport: SourceTransport,
    private val policy: () -> SourcePolicy?,
    private val nowMs: () -> Long,
    private val budget: HostBudget = HostBudget(nowMs, { HostLimit.DEEZER }),
) {
    fun cover(artist: String, title: String): DirectArt {
        val current = policy() ?: return DirectArt.Off
        val now = nowMs()
        if (!current.isFresh(now) || !current.enabled(Source.DEEZER)) return DirectArt.Off
        // Cooldown is read under the lock because a concurrent call may set it. Returns Busy
        // without touching the budget.
        if (lock.withLock { now < cooldownUntilMs }) return DirectArt.Busy
        val q = percentEncode("$artist $title")
        val url = "https://api.deezer.com/search/track?q=$q&limit=5"
        // A non-null check result means the policy refuses this URL, so the lookup is Off before
        // any budget is taken.
        if (current.check(Source.DEEZER, url) != null) return DirectArt.Off
        if (!budget.tryAcquire("api.deezer.com")) return DirectArt.Busy
        val request = SourceRequest(
            url = url,
            accept = "application/json",
            maxBytes = MAX_BYTES,
            timeoutMs = TIMEOUT_MS,
        )
        // Released in finally so a throwing fetch cannot hold a budget slot for the host.
        val answer = try {
            transport.fetch(request)
        } finally {
            budget.release("api.deezer.com")
        }
        return when (answer) {
            is SourceAnswer.Ok -> parse(artist, title, answer.body)
            is SourceAnswer.Failed -> {
                // Only a 429 starts the cooldown. Other failures stay Busy and allow the next call
                // to retry.
                if (answer.status == 429) cooldown(now)
                DirectArt.Busy
            }
            is SourceAnswer.Refused, is SourceAnswer.NotModified -> DirectArt.Busy
        }
    }

    private fun cooldown(now: Long) {
        // For example, now = 1_000 blocks lookups until 601_000, ten minutes later.
        lock.withLock { cooldownUntilMs = now + COOLDOWN_MS }
    }

    private fun parse(artist: String, title: String, body: ByteArray): DirectArt {
        // Unparsable bodies and non-object roots answer Busy, not Miss, so they read as transient.
        val root = try {
            Json.parseToJsonElement(body.decodeToString()) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return DirectArt.Busy
        // Errors can arrive in the body as {"error":{...}}; reading `data` alone would turn them
        // into a Miss.
        (root["error"] as? JsonObject)?.let { error ->
            when ((error["code"] as? JsonPrimitive)?.intOrNull) {
                // These codes start the same cooldown as a 429. Code 800 is a Miss, and any other
                // error code is Busy.
                4, 700 -> { cooldown(nowMs()); return DirectArt.Busy }
                800 -> return DirectArt.Miss
            }
            return DirectArt.Busy
        }
        val data = root["data"] as? JsonArray ?: return DirectArt.Miss
        // Matches limit=5 in the request, so at most five tracks are examined.
        for (element in data.take(5)) {
            val track = element as? JsonObject ?: continue
            // Only take a cover from a track whose artist and title match the request.
            val returnedArtist = (track["artist"] as? JsonObject)?.get("name").text()
            val returnedTitle = track["title"].text()
            val returnedShort = track["title_short"].text()
            // A match on either the full title or title_short is enough.
            if (!songTrackMatches(artist, title, returnedArtist, returnedTitle) &&
                !songTrackMatches(artist, title, returnedArtist, returnedShort)
            ) continue
            val album = track["album"] as? JsonObject ?: continue
            // Prefer the largest cover, then fall back to the smaller one.
            for (key in listOf("cover_xl", "cover_big")) {
                val candidate = deezerCover(album[key].text())
                if (candidate.isNotEmpty() && imageHostAllowed(candidate)) return DirectArt.Hit(candidate)
            }
        }
        return DirectArt.Miss
    }

    private fun imageHostAllowed(url: String): Boolean {
        val parsed = SourceUrl.parse(url) ?: return false
        return parsed.secure && parsed.port == null && parsed.host in SourcePolicy.DEEZER_IMAGE_HOSTS
    }

    private fun JsonElement?.text(): String =
        (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content.orEmpty()

    private val lock: StoreLock = newStoreLock()
    // Long.MIN_VALUE keeps now < cooldownUntilMs false until the first cooldown is set.
    private var cooldownUntilMs = Long.MIN_VALUE

    private companion object {
        const val MAX_BYTES = 64 * 1024
        const val TIMEOUT_MS = 5_000
        // How long lookups stay off after Deezer signals rate limiting.
        const val COOLDOWN_MS = 600_000L
    }
}
