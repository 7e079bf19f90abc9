package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest
import kotlin.io.encoding.Base64
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Default bin count for [foldBins]. */
const val PEAKS_BINS = 1000

/** Envelope encoding version understood here; anything else is dropped (flat waveform, no crash). */
private const val PEAKS_ENCODING = 1

// Allowed media id: bounded length, restricted charset.
private val ID_OK = Regex("^[A-Za-z0-9._:-]{1,120}$")

/**
 * The peaks request for a composite media id (`episode:<id>` / `book:<id>`): the wire path carries the
 * kind segment and the bare id. Live kinds, unknown kinds and invalid ids yield no request.
 */
fun peaksRequest(mediaId: String): SyncRequest? {
    val kind = PlayableKind.ofId(mediaId)
    if (kind == null || kind.isLive) return null
    // Takes everything after the first ':'. An id with no ':' keeps the whole string, and the
    // charset check below still applies.
    val ulid = mediaId.substring(mediaId.indexOf(':') + 1)
    if (!ID_OK.matches(ulid)) return null
    return SyncRequest(
        AccountId.DEVICE,
        "GET",
        "/api/v2/media/${kind.wire}/$ulid/peaks",
        null,
        null,
        false,
    )
}

/**
 * Decodes a peaks body to the 0..1 envelope the waveform draws, or null when the body is not a ready
 * envelope understood here: malformed JSON / non-ready state / unknown encoding version / bad base64 /
 * an empty bin set. Never throws.
 */
fun parsePeaks(body: String): FloatArray? {
    // A top-level array or primitive fails the cast and yields null, just like malformed JSON.
    val obj = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
    if ((obj["state"] as? JsonPrimitive)?.contentOrNull != "ready") return null
    if ((obj["encoding"] as? JsonPrimitive)?.intOrNull != PEAKS_ENCODING) return null
    val packed = (obj["peaks"] as? JsonPrimitive)?.contentOrNull ?: return null
    val bytes = runCatching { Base64.decode(packed) }.getOrNull() ?: return null
    if (bytes.isEmpty()) return null
    // Unsigned byte value / 255.
    return FloatArray(bytes.size) { i -> (bytes[i].toInt() and 0xFF) / 255f }
}

/**
 * Sub-windows -> at most [bins] RMS bins: per target bin the RMS of the samples landing in it, then
 * divided by a robust ceiling (~97th percentile of the bins) so one peak cannot flatten the whole bar.
 * Lengths mismatch -> the shorter wins. No samples, no bins or all-silence -> null.
 */
fun foldBins(sumSquares: DoubleArray, counts: LongArray, bins: Int = PEAKS_BINS): FloatArray? {
    val subs = min(sumSquares.size, counts.size)
    if (subs == 0 || bins <= 0) return null
    // Stage 1 -- sub-windows -> the bin count.
    val target = min(bins, subs)
    val rms = DoubleArray(target)
    for (b in 0 until target) {
        // Half-open sub-window range landing in this bin.
        val from = (b.toLong() * subs / target).toInt()
        // Since target <= subs, each bin spans at least one sub-window. The bins tile 0 until subs
        // without overlap.
        val to = ((b + 1).toLong() * subs / target).toInt().coerceAtLeast(from + 1)
        var sum = 0.0
        var n = 0L
        for (i in from until min(to, subs)) {
            sum += sumSquares[i]
            n += counts[i]
        }
        // A bin whose counts sum to zero gets 0 rather than NaN from 0/0.
        rms[b] = if (n > 0L) sqrt(sum / n) else 0.0
    }
    // Stage 2 -- the robust ceiling over the target bins.
    val sorted = rms.sortedArray()
    // With 1000 bins the index is (999 * 0.97).toInt() = 969. A single bin is its own ceiling.
    val ceiling = sorted[((sorted.size - 1) * 0.97).toInt()]
    // Near-zero ceiling means silence; dividing by it would blow every bin up.
    if (ceiling <= 1e-9) return null
    // Bins above the ceiling (the top ~3%) clip to 1.
    return FloatArray(target) { i -> (rms[i] / ceiling).coerceIn(0.0, 1.0).toFloat() }
}
