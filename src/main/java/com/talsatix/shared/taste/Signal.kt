package com.talsatix.shared.taste

import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest

import kotlin.random.Random

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

const val BEAT_PATH = "/api/v2/listen/beat"
const val WAVE_PATH = "/api/v2/me/wave"

/** Client-side caps: 10 beats/min, body ≤ 4096 bytes. */
const val MAX_SIGNALS_PER_MINUTE = 10
const val MAX_BEAT_BODY_BYTES = 4096

/** Largest dwell, in seconds, a beat may carry. */
const val MAX_DWELL_S = 24 * 60 * 60

private const val SID_LENGTH = 22
internal const val RATE_WINDOW_MS = 60_000L

private const val BASE64URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
private val SID = Regex("""^[A-Za-z0-9_-]{16,32}$""")
private val IMP = Regex("""^[A-Za-z0-9_-]{1,40}$""")

/** A fresh 22-char session id drawn from the base64url alphabet. */
fun newSid(random: Random): String = buildString {
    // Draws 22 characters from the 64-character alphabet. Length 22 lies in the 16..32 range that
    // SID accepts, so beatBody takes every fresh sid.
    repeat(SID_LENGTH) { append(BASE64URL[random.nextInt(64)]) }
}

/**
 * Builds the beat body with exactly one event. Returns null, so the caller skips
 * the send, for `rb:` local ids, a malformed sid or station id, a dwell or time
 * out of range, or a body over [MAX_BEAT_BODY_BYTES].
 */
fun beatBody(
    sid: String,
    kind: PickKind,
    stationId: String,
    imp: String?,
    atMs: Long,
    dwellS: Int,
): String? {
    if (isRbLocalId(stationId) || !SID.matches(sid) || !TASTE_ID.matches(stationId) ||
        dwellS !in 0..MAX_DWELL_S || atMs < 0
    ) return null
    val body = buildJsonObject {
        put("v", 1)
        put("sid", sid)
        putJsonArray("ev") {
            add(
                buildJsonObject {
                    put("t", if (kind == PickKind.LIKE) "like" else "nope")
                    put("k", "station")
                    put("id", stationId)
                    put("surface", "surf")
                    put("at", atMs)
                    put("dwell", dwellS)
                    // A malformed imp is left out; the beat is still built without it.
                    if (imp != null && IMP.matches(imp)) put("imp", imp)
                },
            )
        }
    }.toString()
    // The cap is measured in UTF-8 bytes, not chars, so multi-byte ids reach it sooner.
    return if (body.encodeToByteArray().size <= MAX_BEAT_BODY_BYTES) body else null
}

fun beatRequest(account: AccountId, body: String): SyncRequest =
    SyncRequest(account, "POST", BEAT_PATH, body, null, true)

fun waveRequest(account: AccountId, seed: DeviceWave): SyncRequest =
    SyncRequest(account, "PUT", WAVE_PATH, waveBody(seed), null, true)

/** The PUT [WAVE_PATH] body: [seed] as the `wave` object [encodeTaste] writes. */
fun waveBody(seed: DeviceWave): String = waveJson(seed).toString()

/** [seed] as a `wave` JSON object, shared by [waveBody] and [encodeTaste]. */
internal fun waveJson(seed: DeviceWave): JsonObject = buildJsonObject {
    put("id", seed.id)
    put("media", seed.media.wire)
    seed.country?.let { put("country", it) }
    putJsonArray("artists") { seed.artists.forEach { add(JsonPrimitive(it)) } }
    putJsonArray("genres") { seed.genres.forEach { add(JsonPrimitive(it)) } }
    put("at", seed.atMs)
}

/** Maps one signal answer to its outcome. */
fun classifySignal(answer: SyncAnswer): SignalOutcome =
    when (answer) {
        is SyncAnswer.Unreachable -> SignalOutcome.DOWN
        is SyncAnswer.Http -> when (answer.status) {
            in 200..299 -> SignalOutcome.SENT
            // Matched before the 400..499 range, so 401 maps to UNAUTHORIZED instead of REFUSED.
            401 -> SignalOutcome.UNAUTHORIZED
            // Must come before the 400..499 branch. A 429 maps to DOWN, so it never latches
            // SignalGate.
            429 -> SignalOutcome.DOWN
            in 400..499 -> SignalOutcome.REFUSED
            else -> SignalOutcome.DOWN
        }
    }
