package com.talsatix.shared.sync

import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.formatSpeed
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.parseSpeed
import com.talsatix.shared.player.playableId
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.show.SKIP_END_CHOICES
import com.talsatix.shared.show.SKIP_INTRO_CHOICES
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.store.RecordKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal const val LISTENING_SYNC_OFF = "LISTENING_SYNC_OFF"
internal const val LISTENING_ON_KEY = "sync.listening.on"
internal const val LISTENING_ETAG_KEY = "sync.listening.etag"
internal const val LISTENING_QUEUE_KEYS_KEY = "sync.listening.queueKeys"

/**
 * Any result other than Ok is treated as unsafe.
 */
private fun safe(raw: String): SafeMediaUrl? =
    (parseSafeMediaUrl(raw) as? SafeMediaUrlResult.Ok)?.url

// ── WireItem ↔ PlayableItem ─────────────────────────────────────────────────

/** A synced audio ref -> a [PlayableItem]. `playId` is deterministic from
 *  the episode/book id. The stored [audioUrl] must still pass
 *  [parseSafeMediaUrl]. `null` when the URL is unsafe, the parent id is
 *  absent, a chapter has no number, or the kind is unknown. */
internal fun listeningPlayable(item: WireItem, nowMs: Long): PlayableItem? {
    // The URL is checked first, so an unsafe URL yields null whatever the kind or parent.
    val url = item.audioUrl?.let(::safe) ?: return null
    val parent = item.parentId ?: return null
    return when (item.kind) {
        "EPISODE" -> PlayableItem(
            id = playableId(PlayableKind.PODCAST_EPISODE, item.id),
            kind = PlayableKind.PODCAST_EPISODE,
            title = item.title,
            subtitle = item.subtitle,
            source = url,
            artwork = item.artwork,
            ref = PlayRef(
                kind = RecordKind.EPISODE,
                id = item.id,
                parentId = parent,
                podcastSlug = item.podcastSlug,
                episodeSlug = item.episodeSlug,
            ),
            durationMs = item.durationSeconds?.let { it * 1000L },
            resolvedAtMs = nowMs,
        )
        "CHAPTER" -> {
            // A chapter's playId comes from the parent id and chapter number, not item.id, so a
            // chapter without a number is dropped.
            val chapter = item.chapterNumber ?: return null
            PlayableItem(
                id = playableId(PlayableKind.AUDIOBOOK_CHAPTER, parent, chapter.toString()),
                kind = PlayableKind.AUDIOBOOK_CHAPTER,
                title = item.title,
                subtitle = item.subtitle,
                source = url,
                artwork = item.artwork,
                ref = PlayRef(
                    kind = RecordKind.CHAPTER,
                    id = item.id,
                    parentId = parent,
                    chapterNumber = chapter,
                    bookSlug = item.bookSlug,
                ),
                durationMs = item.durationSeconds?.let { it * 1000L },
                resolvedAtMs = nowMs,
            )
        }
        else -> null
    }
}

/** A queue/resume `mediaId` -> the episode id it points at, or null when it
 *  is not a podcast episode id. */
internal fun episodeIdOfMedia(mediaId: String): String? {
    val prefix = PlayableKind.PODCAST_EPISODE.wire + ":"
    // Rejects the bare prefix, so an empty episode id is never returned.
    if (!mediaId.startsWith(prefix) || mediaId.length <= prefix.length) return null
    return mediaId.substring(prefix.length)
}

/** The inverse of [episodeIdOfMedia]. */
internal fun mediaIdOfEpisode(episodeId: String): String =
    playableId(PlayableKind.PODCAST_EPISODE, episodeId)

// ── wire codecs ─────────────────────────────────────────────────────────────

internal fun newEpisodesWire(n: NewEpisodes): String = when (n) {
    // These strings must match the ones prefsOf reads back, where any other value falls back to
    // LIBRARY.
    NewEpisodes.LIBRARY -> "library"
    NewEpisodes.TOP -> "top"
    NewEpisodes.OFF -> "off"
}

/** A synced prefs row -> the subset of [ShowPrefs] the wire carries:
 *  silences map to the nearest configured option AT OR BELOW the stored
 *  seconds (0 if none); speed is clamped to 0.25..4.0 and is null when
 *  missing, not finite or unparseable. */
internal fun prefsOf(w: WirePrefs): ShowPrefs = ShowPrefs(
    skipIntroS = SKIP_INTRO_CHOICES.lastOrNull { it <= w.skipIntroS } ?: 0,
    skipEndS = SKIP_END_CHOICES.lastOrNull { it <= w.skipEndS } ?: 0,
    speed = w.speed?.takeIf { it.isFinite() }?.coerceIn(0.25, 4.0)?.toString()
        ?.let { parseSpeed(it) },
    trimSilence = w.trimSilence,
    voiceBoost = w.voiceBoost,
    newEpisodes = when (w.newEpisodes) {
        "top" -> NewEpisodes.TOP
        "off" -> NewEpisodes.OFF
        else -> NewEpisodes.LIBRARY
    },
)

/**
 * Speed goes through formatSpeed here as in prefsBody, so the row and the push body carry the same
 * number.
 */
internal fun prefsWire(podcastId: String, p: ShowPrefs, changedAtMs: Long): WirePrefs = WirePrefs(
    podcastId = podcastId,
    skipIntroS = p.skipIntroS,
    skipEndS = p.skipEndS,
    speed = p.speed?.let { formatSpeed(it) }?.toDouble(),
    trimSilence = p.trimSilence,
    voiceBoost = p.voiceBoost,
    newEpisodes = newEpisodesWire(p.newEpisodes),
    changedAtMs = changedAtMs,
)

internal fun prefsBody(p: ShowPrefs, changedAtMs: Long, sentAtMs: Long): String =
    buildJsonObject {
        put("skipIntroS", p.skipIntroS)
        put("skipEndS", p.skipEndS)
        // Null speed, trimSilence and voiceBoost go out as explicit JSON null rather than being
        // left out.
        put("speed", p.speed?.let { JsonPrimitive(formatSpeed(it).toDouble()) } ?: JsonNull)
        put("trimSilence", p.trimSilence?.let { JsonPrimitive(it) } ?: JsonNull)
        put("voiceBoost", p.voiceBoost?.let { JsonPrimitive(it) } ?: JsonNull)
        put("newEpisodes", newEpisodesWire(p.newEpisodes))
        put("changedAt", changedAtMs)
        put("sentAt", sentAtMs)
    }.toString()

/** The queue push body; an empty queue is sent as an empty `items` array. */
internal fun queueBody(slots: List<QueueSlot>, changedAtMs: Long, sentAtMs: Long): String =
    buildJsonObject {
        put(
            "items",
            buildJsonArray {
                // Items keep the slot order, so the order is part of what gets pushed.
                slots.forEach { s ->
                    add(buildJsonObject {
                        put("kind", s.kind)
                        put("id", s.id)
                        put("parentId", s.parentId)
                        // Unlike the nullable prefs fields, a missing chapterNumber is left out of
                        // the item entirely.
                        if (s.chapterNumber != null) {
                            put("chapterNumber", s.chapterNumber)
                        }
                    })
                }
            },
        )
        put("changedAt", changedAtMs)
        put("sentAt", sentAtMs)
    }.toString()

/** Order-sensitive membership fingerprint: 64-bit FNV-1a over each
 *  `kind:id\n` in order, as 16 hex digits. */
internal fun queueKeysHash(keys: List<Pair<String, String>>): String {
    // The FNV-1a 64-bit offset basis written as a signed Long; the multiply on each byte wraps
    // modulo 2^64, which the hash relies on.
    var h = -0x340d631b7bdddcdbL
    for ((kind, id) in keys) {
        // The trailing newline keeps entries apart, so ("a","bc") and ("ab","c") hash different
        // strings. Bytes are UTF-8.
        for (byte in "$kind:$id\n".encodeToByteArray()) {
            // Byte is signed, so the mask stops bytes of 0x80 and above from sign-extending and
            // flipping the high bits of h.
            h = (h xor (byte.toLong() and 0xFF)) * 0x100000001b3L
        }
    }
    // Read as unsigned so the hex has no minus sign, and padded so the result is always 16 digits,
    // e.g. 0xab becomes "00000000000000ab".
    return h.toULong().toString(16).padStart(16, '0')
}

/** One bookmark -> the `bookmarks` push item; `deleted: true` marks a
 *  tombstone. */
internal fun bookmarkBody(
    p: ListeningPayload.Bookmark,
    changedAtMs: Long,
    sentAtMs: Long,
): String = buildJsonObject {
    put("episodeId", p.episodeId)
    put("positionMs", p.positionMs)
    put("note", p.note)
    put("createdAt", p.createdAtMs)
    put("deleted", p.deleted)
    put("changedAt", changedAtMs)
    put("sentAt", sentAtMs)
}.toString()

/** The sync error envelope's `error` code, or null when the body is not
 *  JSON or carries no string `error`. */
internal fun errorCodeOf(body: String): String? = try {
    (Json.parseToJsonElement(body) as? JsonObject)
        ?.get("error")
        ?.let { it as? JsonPrimitive }
        ?.takeIf { it.isString }
        ?.content
} catch (e: Exception) {
    // Malformed JSON and any other parse exception both give null, the same as a body with no
    // string error.
    null
}
