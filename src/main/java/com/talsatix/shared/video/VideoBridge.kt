package com.talsatix.shared.video

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The wire size cap applies to EVERY message including the ignored ones: decode cost is bounded
 * before any parsing happens.
 */
private const val MAX_MESSAGE = 256

/**
 * The whole event grammar: a JSON object, `v`==1, known `t`. Unknown keys, `code` on any message
 * but `error`, mistyped fields, a missing/unknown `t`, codes outside 0…999 — all void, silently.
 */
fun parseVideoEvent(raw: String): VideoEvent? {
    // The length is checked before parsing, so oversized input is never decoded. It counts UTF-16
    // chars, not bytes.
    if (raw.length > MAX_MESSAGE) return null
    val o = try {
        Json.parseToJsonElement(raw) as? JsonObject
    } catch (e: Exception) {
        null
    } ?: return null
    if (o.keys.any { it != "v" && it != "t" && it != "code" }) return null
    val v = o["v"] as? JsonPrimitive
    // v must be the JSON number 1. The string "1" fails isString, and 1.0 keeps the content "1.0",
    // so it is refused too.
    if (v == null || v.isString || v.content != "1") return null
    val t = (o["t"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
    if (t != "error" && "code" in o) return null
    return when (t) {
        "ready" -> VideoEvent.Ready
        "playing" -> VideoEvent.Playing
        "paused" -> VideoEvent.Paused
        "buffering" -> VideoEvent.Buffering
        "ended" -> VideoEvent.Ended
        "error" -> {
            // code must be an unquoted integer. 150 is accepted, while "150", 1.5, -1 and 1000
            // void the message.
            val code = (o["code"] as? JsonPrimitive)
                ?.takeIf { !it.isString }
                ?.content
                ?.toIntOrNull()
                ?.takeIf { it in 0..999 }
                ?: return null
            VideoEvent.Error(code)
        }
        "autoplayBlocked" -> VideoEvent.AutoplayBlocked
        "closed" -> VideoEvent.Closed
        else -> null
    }
}

/** The one HTTPS origin allowed to serve the video page. Plain http and subdomains: refused. */
const val VIDEO_PAGE_ORIGIN = "https://app.example"

/** The navigation guard: the main frame, the exact origin, and exactly the video page path. */
fun videoPageAllowed(isMainFrame: Boolean, origin: String, path: String): Boolean =
    isMainFrame && origin == VIDEO_PAGE_ORIGIN && path == "/app/video"
