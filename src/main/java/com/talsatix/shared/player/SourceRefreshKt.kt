@file:JvmName("SourceRefreshKt")

package com.talsatix.shared.player

import com.talsatix.shared.sources.isSourceLocalId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.JsonBody
import com.talsatix.shared.sync.pathSegment
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Source refresh — the policy for re-resolving a podcast episode's audio source from
// its episode page.
//
// Policy ONLY — what to refresh, when (trigger + cooldown), what the server proves
// (its identity verdict), and the failure-report payload. Pure: no network call, no UI —
// callers inject the sync answer.

// Staleness boundary for a resolved episode source. 6 hours.
const val SOURCE_MAX_AGE_MS: Long = 6L * 60 * 60 * 1000

// Minimum spacing between proactive network attempts for one item.
const val REFRESH_COOLDOWN_MS: Long = 60 * 1000

// Tolerated `resolvedAtMs` clock skew: a stamp further ahead than this counts as stale.
const val CLOCK_SKEW_MS: Long = 5 * 60 * 1000

/**
 * Both slugs must be non-empty because they form the episode-page request path.
 */
private fun refreshable(item: PlayableItem): Boolean =
    item.kind == PlayableKind.PODCAST_EPISODE &&
        refMatchesKind(item) &&
        item.ref?.podcastSlug?.isNotEmpty() == true &&
        item.ref?.episodeSlug?.isNotEmpty() == true

/** A cached episode item is trustworthy only while fresh (resolvedAtMs within MAX_AGE);
 *  a missing stamp or one too far in the future also counts as stale. */
private fun isStale(stamp: Long?, nowMs: Long): Boolean {
    val ts = stamp ?: return true
    if (ts > nowMs + CLOCK_SKEW_MS) return true
    // An age of exactly SOURCE_MAX_AGE_MS is already stale. A stamp up to CLOCK_SKEW_MS ahead
    // gives a negative age, so it counts as fresh.
    return nowMs - ts >= SOURCE_MAX_AGE_MS
}

/** Decide whether to hit `GET /api/v2/podcasts/:slug/episodes/:slug/page` before playing.
 *
 *  Only the last attempt for this same item counts.
 *
 *  FAILURE refreshes iff there is no such attempt, or it predates the cached stamp.
 *
 *  Any other trigger refreshes iff no attempt lies within `REFRESH_COOLDOWN_MS` AND
 *  (the cache is stale OR there is no artwork and no attempt yet).
 *  Unrefreshable items never go online. */
fun decideSourceRefresh(
    item: PlayableItem,
    nowMs: Long,
    last: RefreshAttempt?,
    trigger: RefreshTrigger,
): Boolean {
    if (!refreshable(item)) return false
    val stamp = item.resolvedAtMs
    // An attempt recorded for a different item is ignored, so switching items never inherits
    // another item's cooldown.
    val attempt = last?.takeIf { it.id == item.id }
    if (trigger == RefreshTrigger.FAILURE) {
        // FAILURE skips the cooldown. It retries only when the cache was re-stamped after the last
        // attempt. With no stamp, any earlier attempt for this item blocks it.
        return attempt == null || stamp != null && attempt.atMs < stamp
    }
    // Rate limit first…
    if (attempt != null && nowMs - attempt.atMs < REFRESH_COOLDOWN_MS) return false
    // …then the reasons — stale/missing cache, or no artwork to backfill.
    return isStale(stamp, nowMs) || item.artwork == null && attempt == null
}

/** Build the episode-page refresh request, or null when the item shouldn't go online:
 *  unrefreshable items, local ids and private items. */
fun refreshRequest(item: PlayableItem): SyncRequest? {
    if (!refreshable(item)) return null
    val ref = item.ref ?: return null
    if (isSourceLocalId(ref.id) || isPrivate(item)) return null
    // The slugs are non-empty here because refreshable passed, so the empty fallbacks only satisfy
    // nullability.
    return SyncRequest(AccountId.DEVICE, "GET", "/api/v2/podcasts/${pathSegment(ref.podcastSlug ?: "")}/episodes/${pathSegment(ref.episodeSlug ?: "")}/page", null, null, false)
}

/** Build the playback failure report (`POST /api/v2/playback-failures`),
 *  or null for non-episodes, mismatched refs, local ids and private items. */
fun failureReportRequest(item: PlayableItem): SyncRequest? {
    // Unlike refreshRequest, no slugs are needed, because the report carries only the episode id.
    if (item.kind != PlayableKind.PODCAST_EPISODE || !refMatchesKind(item)) return null
    val ref = item.ref ?: return null
    if (isSourceLocalId(ref.id) || isPrivate(item)) return null
    val body = JsonBody.obj(
        "kind" to "podcast-episode",
        "episodeId" to ref.id,
        "failure" to "playback-failed",
    )
    return SyncRequest(AccountId.DEVICE, "POST", "/api/v2/playback-failures", body, null, false)
}

/**
 * Only JSON strings count. A numeric or boolean value gives null.
 */
private fun text(o: JsonObject, key: String): String? =
    (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

// Content of the `id` primitive, whatever its JSON type.
private fun idText(o: JsonObject): String? = (o["id"] as? JsonPrimitive)?.content

private fun httpsArtwork(raw: String?): String? {
    val r = parseSafeMediaUrl(raw) as? SafeMediaUrlResult.Ok ?: return null
    val url = r.url
    return if (url != null && url.scheme == MediaUrlScheme.HTTPS) url.href else null
}

/** Parse a sync answer into (result, fresh-item). Only a 200 whose `data.episode.id`
 *  AND `data.podcast.id` equal the cached ids refreshes; anything that can't be proven
 *  (wrong identity, non-JSON, no safe audio URL) is REFUSED. */
fun parseRefresh(
    item: PlayableItem,
    answer: SyncAnswer,
    nowMs: Long,
): Pair<RefreshResult, PlayableItem?> {
    if (!refreshable(item)) return RefreshResult.SKIPPED to null
    val ref = item.ref ?: return RefreshResult.SKIPPED to null
    // A non-HTTP answer counts as DOWN, like any status other than 200 or 404.
    val http = answer as? SyncAnswer.Http ?: return RefreshResult.DOWN to null
    if (http.status == 404) return RefreshResult.NOT_FOUND to null
    if (http.status != 200) return RefreshResult.DOWN to null
    val data = try {
        (Json.parseToJsonElement(http.body) as? JsonObject)?.get("data") as? JsonObject
    } catch (e: Exception) {
        // Malformed JSON, a non-object root and a missing or non-object "data" all end as REFUSED.
        null
    } ?: return RefreshResult.REFUSED to null
    val episode = data["episode"] as? JsonObject ?: return RefreshResult.REFUSED to null
    val podcast = data["podcast"] as? JsonObject ?: return RefreshResult.REFUSED to null
    // The server must answer about the ref we asked for — identity on both halves,
    // or the response is refused.
    if (idText(episode) != ref.id || idText(podcast) != ref.parentId) return RefreshResult.REFUSED to null
    val safe = parseSafeMediaUrl(text(episode, "audioUrl")) as? SafeMediaUrlResult.Ok
        ?: return RefreshResult.REFUSED to null
    val url = safe.url ?: return RefreshResult.REFUSED to null
    // Episode artwork comes first, then podcast artwork. A non-HTTPS or unparsable URL gives null,
    // so the fallback applies.
    val artwork = httpsArtwork(text(episode, "imageUrl")) ?: httpsArtwork(text(podcast, "imageUrl"))
    // The duration must be a JSON number, not a quoted one, strictly between 0 and 172800 seconds.
    // For example, 3600.5 becomes 3600500 ms.
    val durationMs = ((episode["durationSeconds"] as? JsonPrimitive)
        ?.takeIf { !it.isString }?.content?.toDoubleOrNull())
        ?.takeIf { it.isFinite() && it > 0 && it < 172_800 }
        ?.let { (it * 1000).toLong() }
    val fresh = mergeFreshEpisode(item, url, artwork, durationMs, nowMs)
    // SAME still returns the merged item, so the new resolvedAtMs and artwork are kept.
    return (if (url.href == item.source.href) RefreshResult.SAME else RefreshResult.FRESH) to fresh
}

/** Merge a server-resolved fresh source into the cached item. The audio URL replaces
 *  the old source; fresh artwork takes priority over the cached one, while a cached
 *  duration is kept and the fresh one only fills a missing value. The resolve stamp is
 *  set to `nowMs`. */
fun mergeFreshEpisode(
    item: PlayableItem,
    audioUrl: SafeMediaUrl,
    artwork: String?,
    durationMs: Long?,
    nowMs: Long,
): PlayableItem = item.copy(
    source = audioUrl,
    artwork = artwork ?: item.artwork,
    durationMs = item.durationMs ?: durationMs,
    resolvedAtMs = nowMs,
)
