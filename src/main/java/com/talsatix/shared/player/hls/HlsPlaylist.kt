/*
 * Parses HLS playlist text into a master or media result, picks a variant that favours audio-only
 * streams, and resolves playlist references against a base URL. parseHls strips a BOM, trims every
 * line, requires the #EXTM3U header, and then hands the lines to one of two parsers. Both parsers
 * share the attribute reader and the seconds-to-milliseconds converter. resolveHlsUri validates
 * the base with parseSafeMediaUrl, merges the reference in resolve and removeDots, and then
 * validates the result again.
 */
package com.talsatix.shared.player.hls

import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl

private val VIDEO_CODECS = listOf("avc1", "hvc1", "hev1", "vp09", "av01")

/** Banda massima preferita nella scelta della variante. */
private const val BANDWIDTH_CAP = 192_000

/**
 * Builds a map with uppercased keys, and a repeated key keeps its last value. A quoted value runs
 * to the next quote, or to the end of the text, so commas inside it are kept and anything after
 * the closing quote up to the comma is dropped. For example,
 * CODECS="mp4a.40.2,avc1",BANDWIDTH=64000 gives CODECS mapped to mp4a.40.2,avc1 and BANDWIDTH
 * mapped to 64000.
 */
private fun attributes(s: String): Map<String, String> {
    val out = HashMap<String, String>()
    var i = 0
    while (i < s.length) {
        val eq = s.indexOf('=', i)
        if (eq < 0) break
        val key = s.substring(i, eq).trim().uppercase()
        var j = eq + 1
        val value: String
        if (j < s.length && s[j] == '"') {
            val close = s.indexOf('"', j + 1)
            val stop = if (close < 0) s.length else close
            value = s.substring(j + 1, stop)
            j = stop + 1
            while (j < s.length && s[j] != ',') j++
        } else {
            val comma = s.indexOf(',', j)
            val stop = if (comma < 0) s.length else comma
            value = s.substring(j, stop).trim()
            j = stop
        }
        out[key] = value
        i = j + 1
    }
    return out
}

/**
 * Rounds to the nearest millisecond, so 9.9995 becomes 9999.5 + 0.5, which is 10000. Negative,
 * NaN, infinite or non-numeric text gives null.
 */
private fun durationMs(s: String): Long? {
    val d = s.trim().toDoubleOrNull() ?: return null
    if (d < 0 || d.isNaN() || d.isInfinite()) return null
    return (d * 1000.0 + 0.5).toLong()
}

/** Parser/validatore HLS puro. */
fun parseHls(text: String): HlsParse {
    val lines = text.removePrefix("\uFEFF").lines().map { it.trim() }
    if (lines.firstOrNull() != "#EXTM3U") return HlsParse.Invalid("missing #EXTM3U")
    // A single stream-info tag anywhere makes the whole text a master playlist.
    return if (lines.any { it.startsWith("#EXT-X-STREAM-INF:") }) parseMaster(lines) else parseMedia(lines)
}

private fun parseMaster(lines: List<String>): HlsParse {
    val variants = ArrayList<HlsVariant>()
    // Holds the attributes of the latest stream-info tag until the next URI line. A URI line with
    // no tag before it is skipped, and a second tag replaces the first.
    var pending: Map<String, String>? = null
    var sessionKey = false
    for (line in lines) {
        when {
            line.startsWith("#EXT-X-SESSION-KEY:") -> sessionKey = true
            line.startsWith("#EXT-X-STREAM-INF:") -> pending = attributes(line.substringAfter(':'))
            line.isNotEmpty() && !line.startsWith("#") -> {
                val a = pending ?: continue
                pending = null
                variants += HlsVariant(line, a["BANDWIDTH"]?.toIntOrNull(), a["CODECS"])
            }
        }
    }
    if (variants.isEmpty()) return HlsParse.Invalid("master playlist without variants")
    return HlsParse.Master(variants, sessionKey)
}

private fun parseMedia(lines: List<String>): HlsParse {
    var target: Long? = null
    var sequence = 0L
    var endList = false
    var encrypted = false
    var mapUri: String? = null
    var discontinuity = false
    var extinf: Long? = null
    val segments = ArrayList<HlsSegment>()
    for (line in lines) {
        when {
            line.startsWith("#EXT-X-TARGETDURATION:") ->
                target = line.substringAfter(':').trim().toLongOrNull()?.times(1000)
            line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                sequence = line.substringAfter(':').trim().toLongOrNull()
                    ?: return HlsParse.Invalid("bad media sequence")
            line.startsWith("#EXTINF:") ->
                extinf = durationMs(line.substringAfter(':').substringBefore(','))
                    ?: return HlsParse.Invalid("bad EXTINF")
            line == "#EXT-X-DISCONTINUITY" -> discontinuity = true
            line == "#EXT-X-ENDLIST" -> endList = true
            line.startsWith("#EXT-X-KEY:") -> {
                // Any key tag whose METHOD is missing or is not NONE marks the playlist as
                // encrypted, and the flag never resets.
                if (attributes(line.substringAfter(':'))["METHOD"]?.equals("NONE", true) != true) encrypted = true
            }
            // The latest map URI applies to every later segment.
            line.startsWith("#EXT-X-MAP:") -> mapUri = attributes(line.substringAfter(':'))["URI"]
            line.isNotEmpty() && !line.startsWith("#") -> {
                val d = extinf
                // A URI line without a pending EXTINF is ignored. The discontinuity flag attaches
                // only to the next segment that is created.
                if (d != null) {
                    // Segments are numbered from the current sequence, so with sequence 100 the
                    // third segment gets 102.
                    segments += HlsSegment(sequence + segments.size, line, d, discontinuity, mapUri)
                    extinf = null
                    discontinuity = false
                }
            }
        }
    }
    val t = target ?: return HlsParse.Invalid("missing #EXT-X-TARGETDURATION")
    if (t <= 0) return HlsParse.Invalid("bad target duration")
    return HlsParse.Media(HlsMedia(t, sequence, segments, endList, encrypted))
}

/**
 * Prefixes are matched case-insensitively. Null codecs count as no video, so a variant without
 * CODECS is treated as audio-only.
 */
private fun hasVideo(codecs: String?): Boolean =
    codecs?.split(',')?.any { c -> VIDEO_CODECS.any { c.trim().lowercase().startsWith(it) } } ?: false

/** Sceglie una variante, preferendo quelle audio-only: la banda più alta entro il cap, altrimenti la più bassa. */
fun chooseVariant(v: List<HlsVariant>): HlsVariant? {
    if (v.isEmpty()) return null
    val audioOnly = v.filter { !hasVideo(it.codecs) }
    val pool = audioOnly.ifEmpty { v }
    // Variants without a bandwidth are excluded. With 64000, 128000 and 256000, the result is
    // 128000. If every variant is over the cap, the lowest bandwidth wins, and missing bandwidths
    // sort last.
    val within = pool.filter { (it.bandwidth ?: Int.MAX_VALUE) <= BANDWIDTH_CAP && it.bandwidth != null }
    if (within.isNotEmpty()) return within.maxByOrNull { it.bandwidth!! }
    return pool.minByOrNull { it.bandwidth ?: Int.MAX_VALUE }
}

/** Risolve un riferimento HLS relativo/assoluto contro `base`, rivalidato. */
fun resolveHlsUri(base: String, ref: String): String? {
    val r = ref.trim()
    if (r.isEmpty()) return null
    // The normalised href of the base is used, so an invalid base yields null before any merging
    // happens.
    val b = (parseSafeMediaUrl(base) as? SafeMediaUrlResult.Ok)?.url?.href ?: return null
    val resolved = resolve(b, r)
    return (parseSafeMediaUrl(resolved) as? SafeMediaUrlResult.Ok)?.url?.href
}

private fun hasScheme(s: String): Boolean {
    if (s.isEmpty() || !s[0].isLetter()) return false
    for (i in 1 until s.length) {
        val c = s[i]
        if (c == ':') return true
        if (!c.isLetterOrDigit() && c != '+' && c != '-' && c != '.') return false
    }
    return false
}

private fun resolve(base: String, r: String): String {
    if (hasScheme(r)) return r
    val schemeEnd = base.indexOf("://") + 3
    val slash = base.indexOf('/', schemeEnd)
    val pathStart = if (slash < 0) base.length else slash
    val origin = base.substring(0, pathStart)
    // A network-path reference keeps only the scheme of the base.
    if (r.startsWith("//")) return base.substring(0, base.indexOf(':') + 1) + r
    val baseNoFrag = base.substringBefore('#')
    // The query is dropped from the base path, and an empty path becomes "/".
    val basePath = baseNoFrag.substring(pathStart).substringBefore('?').ifEmpty { "/" }
    if (r.startsWith("#")) return baseNoFrag + r
    if (r.startsWith("?")) return origin + basePath + r
    val refPath = r.substringBefore('#').substringBefore('?')
    val tail = r.substring(refPath.length)
    // Base path /a/b/list.m3u8 with ref ../seg.ts merges to /a/b/../seg.ts, and removeDots turns
    // that into /a/seg.ts. The tail keeps the ref's own query and fragment.
    val merged = if (refPath.startsWith("/")) refPath
    else basePath.substring(0, basePath.lastIndexOf('/') + 1) + refPath
    return origin + removeDots(merged) + tail
}

private fun removeDots(path: String): String {
    val out = ArrayList<String>()
    val parts = path.split('/')
    // Parts of /a/b/../seg.ts are "", a, b, .., seg.ts. The ".." removes b, giving /a/seg.ts. The
    // leading empty part is never removed, so ".." cannot climb above the root.
    for ((i, p) in parts.withIndex()) {
        val last = i == parts.lastIndex
        when (p) {
            "." -> if (last) out += ""
            ".." -> { if (out.size > 1) out.removeAt(out.lastIndex); if (last) out += "" }
            else -> out += p
        }
    }
    val joined = out.joinToString("/")
    // Guarantees a leading slash when the merged path was relative.
    return if (joined.startsWith("/")) joined else "/$joined"
}
