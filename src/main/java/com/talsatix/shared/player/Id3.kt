package com.talsatix.shared.player

/*
 * Minimal ID3v2 reader — just enough to turn the tags of a recording into
 * now-playing metadata. Supports v2.3 and v2.4 tags, reading title (`TIT2`)
 * and artist (`TPE1`) text frames. Pure and platform-free.
 */

private fun isId3(b: ByteArray, off: Int) =
    off >= 0 && b.size >= off + 10 && b[off] == 'I'.code.toByte() &&
            b[off + 1] == 'D'.code.toByte() && b[off + 2] == '3'.code.toByte() &&
            // The four size bytes must each fit in 7 bits; SyncSafe by definition.
            (b[off + 6].toInt() and 0x80) == 0 && (b[off + 7].toInt() and 0x80) == 0 &&
            (b[off + 8].toInt() and 0x80) == 0 && (b[off + 9].toInt() and 0x80) == 0

/** SyncSafe int: 4 bytes, 7 significant bits each. */
private fun syncsafe(b: ByteArray, at: Int): Int {
    var v = 0
    // Example: bytes 00 00 02 01 give (2 shl 7) or 1 = 257.
    for (k in 0 until 4) v = (v shl 7) or (b[at + k].toInt() and 0x7F)
    return v
}

/**
 * Total length — header plus body plus a footer when its flag is set — of the
 * ID3v2 tag at [off], or 0 for anything that isn't one. Recognised by magic and
 * SyncSafe size bytes alone rather than by trusting a claimed version.
 */
fun id3TagLength(b: ByteArray, off: Int = 0): Int {
    if (!isId3(b, off)) return 0
    // Flag bit 0x10 in byte 5 marks a 10-byte footer after the body.
    val footer = if ((b[off + 5].toInt() and 0x10) != 0) 10 else 0
    // Size bytes 00 00 02 01 without a footer give 10 + 257 = 267.
    return 10 + syncsafe(b, off + 6) + footer
}

/** [title] and [artist] from `TIT2`/`TPE1`, plus every frame id seen. */
fun parseId3(data: ByteArray): Id3Text? {
    if (!isId3(data, 0)) return null
    // Byte 3 is the major version; only 3 and 4 are read.
    val major = data[3].toInt()
    if (major != 3 && major != 4) return null
    val flags = data[5].toInt()
    val size = syncsafe(data, 6)
    val end = 10 + size
    // A tag cut short by the buffer is rejected rather than partly read.
    if (end > data.size) return null

    var pos = 10
    // The size check guards the four-byte read of the extended header size.
    if ((flags and 0x40) != 0 && data.size >= pos + 4) {
        // v2.4 extended header size is SyncSafe and INCLUDES the four size bytes;
        // v2.3 size is a plain int and EXCLUDES them.
        val ext = if (major == 4) syncsafe(data, pos)
        else ((data[pos].toInt() and 0xFF) shl 24) or ((data[pos + 1].toInt() and 0xFF) shl 16) or
                ((data[pos + 2].toInt() and 0xFF) shl 8) or (data[pos + 3].toInt() and 0xFF)
        pos += if (major == 4) ext else ext + 4
        // pos < 10 catches a v2.3 size large enough to wrap negative; either bound gives an empty
        // result, not null.
        if (pos < 10 || pos > end) return Id3Text(null, null, emptyList())
    }

    var title: String? = null
    var artist: String? = null
    val ids = mutableListOf<String>()
    // A zero byte where a frame id should start marks padding, so reading stops.
    while (pos + 10 <= end && data[pos] != 0.toByte()) {
        val id = latin1(data, pos, 4)
        // v2.4 frame sizes are SyncSafe; v2.3 frame sizes are plain big-endian ints.
        val fsize = if (major == 4) syncsafe(data, pos + 4) else
            ((data[pos + 4].toInt() and 0xFF) shl 24) or ((data[pos + 5].toInt() and 0xFF) shl 16) or
                    ((data[pos + 6].toInt() and 0xFF) shl 8) or (data[pos + 7].toInt() and 0xFF)
        // Stop at a frame whose body would run past the declared tag size.
        val body = pos + 10
        // fsize < 0 catches a v2.3 size with its top bit set.
        if (fsize < 0 || fsize > end - body) break
        ids += id
        if (id == "TIT2") title = decodeId3Text(data, body, fsize)
        if (id == "TPE1") artist = decodeId3Text(data, body, fsize)
        pos = body + fsize
    }
    return Id3Text(title, artist, ids)
}

private fun decodeId3Text(d: ByteArray, off: Int, len: Int): String? {
    if (len < 1) return null
    // The first body byte names the text encoding; 0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE,
    // others read as UTF-8.
    val enc = d[off].toInt()
    val start = off + 1
    val end = off + len
    val s = when (enc) {
        1 -> {
            // UTF-16 with a BOM; absent BOM defaults to BE.
            var s = start; var le = false
            if (end - s >= 2) {
                val b0 = d[s].toInt() and 0xFF; val b1 = d[s + 1].toInt() and 0xFF
                if (b0 == 0xFF && b1 == 0xFE) { le = true; s += 2 } else if (b0 == 0xFE && b1 == 0xFF) s += 2
            }
            utf16(d, s, end, le)
        }
        2 -> utf16(d, start, end, false) // UTF-16BE
        0 -> latin1(d, start, end - start)
        else -> d.decodeToString(start, end, throwOnInvalidSequence = false) // UTF-8
    }
    // Keeps only the text before the first NUL, dropping any terminator and further values.
    return s.substringBefore('\u0000')
}

private fun utf16(d: ByteArray, from: Int, to: Int, little: Boolean): String {
    val sb = StringBuilder((to - from) / 2)
    var i = from
    // An odd trailing byte is dropped.
    while (i + 1 < to) {
        val a = d[i].toInt() and 0xFF; val b = d[i + 1].toInt() and 0xFF
        // Code units are appended as they are, so a surrogate pair stays two chars.
        sb.append((if (little) (b shl 8) or a else (a shl 8) or b).toChar())
        i += 2
    }
    return sb.toString()
}
