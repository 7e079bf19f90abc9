package com.talsatix.shared.catalog.stations

/**
 * Absolute cap on a decompressed catalog file — guards against a gzip bomb.
 */
const val GUNZIP_MAX_OUT = 64L * 1024 * 1024

/**
 * Maximum length of one NDJSON line. Anything longer is treated as a hostile/
 * damaged stream (`"line too long"`) rather than allowed to grow a buffer
 * without bound.
 */
const val MAX_LINE_BYTES = 64 * 1024

/**
 * Streaming NDJSON line reader over a gzip stream.
 *
 * Reassembles lines that span a [gunzipChunks] boundary — including the trailing
 * partial line when the stream has no final newline — and bounds line length
 * (`MAX_LINE_BYTES` → [GunzipError]). Never materializes the whole file, so
 * memory stays O(line).
 */
fun gunzipLines(
    gz: ByteArray,
    maxOutBytes: Long = GUNZIP_MAX_OUT,
    onLine: (String) -> Unit,
) {
    var line = ByteArray(1024)
    var len = 0
    gunzipChunks(gz, maxOutBytes) { buf, n ->
        var start = 0
        for (i in 0 until n) {
            if (buf[i] == '\n'.code.toByte()) {
                val part = i - start
                // The cap counts bytes carried over from earlier chunks, so a line split across
                // chunks is limited as a whole.
                if (len + part > MAX_LINE_BYTES) throw GunzipError("line too long")
                // An empty line with nothing buffered is dropped, but a newline after buffered
                // bytes still emits them.
                if (len == 0) {
                    // Whole line inside this chunk — decode directly, skip a copy.
                    if (part > 0) onLine(buf.decodeToString(start, i))
                } else {
                    if (len + part > line.size) line = line.copyOf(len + part)
                    buf.copyInto(line, len, start, i)
                    // Decoding only whole lines keeps a multi-byte UTF-8 character split across
                    // chunks intact.
                    onLine(line.decodeToString(0, len + part))
                    len = 0
                }
                start = i + 1
            }
        }
        val rest = n - start
        if (rest > 0) {
            if (len + rest > MAX_LINE_BYTES) throw GunzipError("line too long")
            // Doubling limits regrowth: len 1000 plus rest 100 in a 1024-byte buffer grows it to
            // 2048.
            if (len + rest > line.size) line = line.copyOf(maxOf(len + rest, line.size * 2))
            buf.copyInto(line, len, start, n)
            len += rest
        }
    }
    // Reached only if gunzipChunks returns normally; after an error the partial line is never
    // emitted.
    if (len > 0) onLine(line.decodeToString(0, len)) // trailing line with no final newline
}
