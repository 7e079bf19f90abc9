package com.talsatix.shared.catalog.stations

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException

/**
 * Stream-gunzip [gz] (a complete gzip member), calling [onChunk] for each
 * decompressed byte chunk as it is produced. Never materializes the whole
 * output. Throws [GunzipError] on a cap overrun, gzip corruption, or a
 * truncated stream.
 *
 * The chunk boundary is **arbitrary** — a line may span chunks. Consumers that
 * need lines should use [gunzipLines].
 */
fun gunzipChunks(gz: ByteArray, maxOutBytes: Long, onChunk: (ByteArray, Int) -> Unit) {
    val buf = ByteArray(64 * 1024) // 64 KiB read chunk
    var total = 0L
    try {
        GZIPInputStream(ByteArrayInputStream(gz), buf.size).use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Checked before onChunk, so a chunk crossing the cap is never delivered, though
                // earlier chunks already were.
                if (total > maxOutBytes) throw GunzipError("output over cap")
                onChunk(buf, n)
            }
        }
    } catch (e: GunzipError) {
        // A GunzipError thrown by onChunk, such as "line too long", passes through unchanged.
        throw e
    } catch (e: ZipException) {
        // ZipException is an IOException, so this clause must come before the IOException one.
        throw GunzipError("damaged") // corrupt gzip header / CRC
    } catch (e: IOException) {
        throw GunzipError("truncated") // EOFException is a subtype — mid-stream truncation
    }
}
