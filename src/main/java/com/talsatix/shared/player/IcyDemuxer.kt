package com.talsatix.shared.player

/**
 * The in-band half of ICY metadata. With an `icy-metaint` of N, every N audio
 * bytes carry one size byte M followed by (16 × M) bytes of metadata —
 * `StreamTitle='…';`. The audio bytes must reach the decoder *without* those
 * metadata bytes interleaved, or they corrupt the bitstream.
 *
 * This is a pure state machine rather than I/O so it can be driven and tested
 * against a recorded stream.
 *
 * Blocks may span `feed` calls, and `feed` may split anywhere, including inside
 * a size byte or a block; the logic is therefore byte-accurate, never
 * buffer-accurate.
 */
class IcyDemuxer(
    private val metaint: Int,
    private val onBlock: (String) -> Unit,
) {
    /** Audio bytes left before the next metadata point. */
    private var untilMeta = metaint

    /**
     * A zero metaint would make every byte a size byte, so no audio would ever pass.
     */
    init {
        require(metaint > 0) { "metaint must be positive" }
    }

    /** The metadata block being filled, or null while passing audio. */
    private var block: ByteArray? = null
    /**
     * Bytes of block filled so far; kept across feed calls so a block can span them.
     */
    private var got = 0

    /** Number of metadata points passed, empty ones included. */
    var blocksSeen = 0L
        private set

    /**
     * Separate [src], which spans from [off] for [len] bytes, into the audio the
     * decoder must receive (handed to [audio]) while extracting and forwarding any
     * ICY blocks to [onBlock] (which may not report every block — some are empty).
     */
    fun feed(src: ByteArray, off: Int, len: Int, audio: (ByteArray, Int, Int) -> Unit) {
        var pos = off
        val end = off + len
        while (pos < end) {
            when {
                // Accumulating a metadata block body across calls.
                block != null -> {
                    val b = block!!
                    // Take only what the block still lacks; anything after it is audio for the
                    // next pass.
                    val n = minOf(b.size - got, end - pos)
                    src.copyInto(b, got, pos, pos + n)
                    got += n
                    pos += n
                    if (got == b.size) {
                        block = null
                        // Drop the zero padding up to the 16-byte boundary.
                        var textEnd = b.size
                        // A block of only zero bytes leaves textEnd at 0, so onBlock is skipped
                        // though blocksSeen counted it.
                        while (textEnd > 0 && b[textEnd - 1] == 0.toByte()) textEnd--
                        if (textEnd > 0) onBlock(decodeIcyText(b, textEnd))
                        untilMeta = metaint
                    }
                }
                // At a metadata point: the next byte is the size (×16, zero-padded).
                untilMeta == 0 -> {
                    // Counted at the size byte, so empty (size 0) points are included.
                    blocksSeen++
                    val size = (src[pos].toInt() and 0xFF) * 16
                    pos++
                    if (size == 0) untilMeta = metaint
                    else {
                        block = ByteArray(size)
                        got = 0
                    }
                }
                // Pure audio countdown — the overwhelming common path.
                else -> {
                    // Never pass the metadata point: with untilMeta 5 and 100 bytes left, only 5
                    // go to audio.
                    val n = minOf(untilMeta, end - pos)
                    // audio receives a range of src itself; nothing is copied here.
                    audio(src, pos, n)
                    untilMeta -= n
                    pos += n
                }
            }
        }
    }
}
