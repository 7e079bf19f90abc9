/*
 * Checks clip verification. A binary outline is served by the local server and fetched through its
 * checked URL. Its envelope is parsed, a capture is aligned against it, and the test confirms the
 * offset is accepted or refused. The second test feeds malformed outlines and rejected URLs, plus
 * two fixed alignments at the acceptance edges.
 */
package com.talsatix.shared.clip

import com.talsatix.stubs.StubServer
import java.net.URI
import java.nio.file.Files
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ClipVerifyTest {
    /**
     * A fixed seed keeps the 400 envelope bytes the same on every run, so the alignment results
     * are reproducible.
     */
    private val levels = Random(7).nextBytes(400)

    /** Header: version 1, 16 bands, 20 fps twice, fromMs 10000, envelope 400, no spectrum frames. */
    private fun outline(envelope: ByteArray = levels): ByteArray =
        byteArrayOf(1, 16, 20, 20, 0x10, 0x27, 0, 0, (envelope.size and 0xFF).toByte(), (envelope.size shr 8).toByte(), 0, 0, 0, 0, 0, 0) + envelope

    @Test
    fun `J22 a capture aligned to the served outline at its offset, a wrong one refused`() {
        val dir = Files.createTempDirectory("clips")
        Files.createDirectories(dir.resolve("api/v2/soundbites/abc123"))
        Files.write(dir.resolve("api/v2/soundbites/abc123/outline.bin"), outline())
        StubServer(dir).use { stub ->
            val url = outlineFetchUrl("/api/v2/soundbites/abc123/outline", stub.origin)!!
            // Downloads the served bytes over the checked URL and parses them into the reference
            // envelope.
            val ref = parseOutline(URI(url).toURL().readBytes())!!.envelope
            assertEquals(10_000L, ref.fromMs)
            // The capture claims bin 150 but holds what the reference has 10 bins (200 ms) later.
            val capture = Capture(ref.fromMs + 150 * 20, DoubleArray(100) { (levels[160 + it].toInt() and 0xFF).toDouble() })
            // Aligning with a candidate offset of 0 recovers the 200 ms shift. The match is exact,
            // so the score is 1000.
            val hit = align(capture, ref, candidateMs = 0L)
            assertEquals(-200L, acceptedOffset(hit))
            assertEquals(1000, verifyScore(hit))
            // Random noise over the same bins is expected to find no acceptable offset.
            val noise = Random(99)
            assertNull(acceptedOffset(align(Capture(capture.fromMs, DoubleArray(100) { noise.nextDouble(255.0) }), ref, 0L)))
        }
    }

    @Test
    fun `outlines with a bad header, an empty envelope or a wrong size are refused`() {
        // The outline is refused if its first byte is changed, if the envelope is empty, or if one
        // extra trailing byte is added.
        assertNull(parseOutline(outline().also { it[0] = 2 }))
        assertNull(parseOutline(outline(ByteArray(0))))
        assertNull(parseOutline(outline() + 0))
        // URLs with dot-dot segments and URLs off the app's origin get no fetch URL.
        assertNull(outlineFetchUrl("/api/v2/soundbites/../x", "https://app.example"))
        assertNull(outlineFetchUrl("http://elsewhere.example/api/v2/soundbites/a", "https://app.example"))
        // At score 0.9, an offset of 60 ms is accepted as 0. At 0.59, even a 400 ms offset is
        // refused.
        assertEquals(0L, acceptedOffset(Alignment(60L, 0.9)))
        assertNull(acceptedOffset(Alignment(400L, 0.59)))
    }
}
