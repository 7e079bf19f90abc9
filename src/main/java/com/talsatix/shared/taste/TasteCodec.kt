/*
 * Converts a device taste profile between a JSON string and DeviceTaste, keeping whatever is valid
 * when input is damaged. decodeTaste parses the root object and hands each field to a helper. The
 * list helpers cap the rows read and drop any row whose key or weight is missing or rejected. The
 * wave object is read separately, with aliases mapped to current ids. encodeTaste writes the same
 * keys back, plus a version tag.
 */
package com.talsatix.shared.taste

import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.waveIds
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private const val MAX_ARTIST_KEY = 120

private const val MAX_WAVE_ARTISTS = 12

private const val MAX_WAVE_GENRES = 8

private val COUNTRY = Regex("^[A-Z]{2}$")

private val WAVE_ALIASES = mapOf(
  "energy" to "hype",
  "focus" to "flow",
  "home" to "roots",
  "people" to "voices",
)

/**
 * Lowercases the text, keeps letters and digits, and turns each run of other characters into one
 * space. lastSpace starts true so leading separators add nothing, and the final trim drops a
 * trailing space. For example, "  AC/DC!" becomes "ac dc".
 */
fun normalizeArtist(value: String): String {
  val out = StringBuilder()
  var lastSpace = true
  value.trim().lowercase().forEach {
    when {
      it.isLetterOrDigit() -> {
        out.append(it)
        lastSpace = false
      }
      !lastSpace -> {
        out.append(' ')
        lastSpace = true
      }
    }
  }
  return out.toString().trim()
}

/**
 * Accepts a key only if it is already normalized, so "ac dc" passes and "AC DC" fails.
 */
fun isArtistKey(k: String): Boolean =
  k.isNotEmpty() && k.length <= MAX_ARTIST_KEY && normalizeArtist(k) == k

/**
 * Only unquoted numeric primitives that parse to a finite double count, so a quoted "5" yields
 * null.
 */
private fun JsonElement?.number(): Double? =
  (this as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content?.toDoubleOrNull()
    ?.takeIf { abs(it).isFinite() }

private fun JsonElement?.string(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * The cap is applied before non-object entries are discarded, so those entries still use up slots.
 */
private fun JsonElement?.rows(max: Int): List<JsonObject> =
  ((this as? JsonArray) ?: emptyList()).take(max).mapNotNull { it as? JsonObject }

/**
 * Clamps the weight to plus or minus MAX_WEIGHT, then truncates toward zero, so 2.9 becomes 2.
 */
private fun JsonObject.weight(): Int? = this["w"].number()?.coerceIn(-MAX_WEIGHT.toDouble(), MAX_WEIGHT.toDouble())?.toInt()

private fun <T> JsonElement?.list(max: Int, key: String, ok: (String) -> Boolean, make: (String, Int) -> T): List<T> =
  rows(max).mapNotNull { row ->
    val k = row[key].string() ?: return@mapNotNull null
    val w = row.weight() ?: return@mapNotNull null
    if (ok(k)) make(k, w) else null
  }

/**
 * Duplicates are removed before the cap, so repeats do not crowd out distinct values.
 */
private fun JsonElement?.strings(ok: (String) -> Boolean, max: Int): List<String> =
  (this as? JsonArray).orEmpty().mapNotNull { it.string() }.filter(ok).distinct().take(max)

private fun JsonElement?.wave(): DeviceWave? {
  val row = this as? JsonObject ?: return null
  val requested = row["id"].string().orEmpty()
  // Unknown ids are dropped, aliased ids map to their current id, and corrupt
  // fields lose only themselves.
  val id = if (requested in waveIds()) requested else WAVE_ALIASES[requested] ?: return null
  // A missing or negative timestamp becomes 0.
  val at = row["at"].number()?.takeIf { it >= 0 }?.toLong() ?: 0L
  val media = MediaFilter.fromWire(row["media"].string())
  val country = row["country"].string()?.takeIf { it.matches(COUNTRY) }
  return DeviceWave(
    id = id,
    media = media,
    country = country,
    artists = row["artists"].strings(::isArtistKey, MAX_WAVE_ARTISTS),
    genres = row["genres"].strings({ it.matches(TASTE_SLUG) }, MAX_WAVE_GENRES),
    atMs = at,
  )
}

fun decodeTaste(raw: String?): TasteRead {
  // Null or blank input means no stored taste, while unparseable JSON or a non-object root is Bad.
  if (raw.isNullOrBlank()) return TasteRead.Empty
  val root = try {
    Json.parseToJsonElement(raw) as? JsonObject
  } catch (e: Exception) {
    null
  } ?: return TasteRead.Bad
  // Floors and clamps the count, so 3.7 becomes 3 and -2 becomes 0.
  val signals = root["signals"].number()?.let { floor(it).coerceIn(0.0, MAX_SIGNALS.toDouble()).toInt() } ?: 0
  return TasteRead.Ok(
    DeviceTaste(
      stations = root["stations"].list(MAX_TASTE_STATIONS, "id", { it.matches(TASTE_ID) }, ::TasteStation),
      genres = root["genres"].list(MAX_TASTE_GENRES, "g", { it.matches(TASTE_SLUG) }, ::TasteGenre),
      artists = root["artists"].list(MAX_TASTE_ARTISTS, "k", { it.isNotEmpty() && it.length <= MAX_ARTIST_KEY }, ::TasteArtist),
      wave = root["wave"].wave(),
      signals = signals,
    ),
  )
}

fun encodeTaste(taste: DeviceTaste): String = buildJsonObject {
  // decodeTaste does not read this tag.
  put("v", 2)
  putJsonArray("stations") { taste.stations.forEach { add(buildJsonObject { put("id", it.id); put("w", it.w) }) } }
  putJsonArray("genres") { taste.genres.forEach { add(buildJsonObject { put("g", it.g); put("w", it.w) }) } }
  putJsonArray("artists") { taste.artists.forEach { add(buildJsonObject { put("k", it.k); put("w", it.w) }) } }
  // An absent wave is written as explicit null, which wave() reads back as null.
  taste.wave.let { wave ->
    if (wave == null) put("wave", JsonNull)
    else put("wave", waveJson(wave))
  }
  put("signals", taste.signals)
}.toString()
