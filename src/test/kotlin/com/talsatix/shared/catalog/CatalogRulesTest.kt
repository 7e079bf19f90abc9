/*
 * Pins the catalog's pure rules with fixed numbers: when a stored screen needs refetching, how an
 * HTTP answer is classed, the order-free station digest, which artwork URLs are kept, and how
 * show-notes HTML becomes spans, timestamps and links. Every test calls the functions directly,
 * with no I/O and no shared state.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.catalog.stations.CatalogDigest
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatalogRulesTest {
    @Test
    fun screenFreshness() {
        // The copy is stored at 1 000 000 ms. Checked 119 999 ms later it is still fresh, and at
        // 120 000 ms it is stale, so the window is 120 s with the end excluded.
        val copy = StoredScreen("\"e\"", "{}", storedAtMs = 1_000_000)
        assertTrue(needsRefresh(null, 1_000_000, null))
        assertFalse(needsRefresh(copy, 1_000_000 + 119_999, null))
        assertTrue(needsRefresh(copy, 1_000_000 + 120_000, null))
        assertTrue(needsRefresh(copy, 999_999, null), "a clock that went back makes the copy stale")
        // The failure was 20 s ago (980 000), so there is no fetch. At 970 000 the failure is 30 s
        // old and fetching resumes.
        assertFalse(needsRefresh(null, 1_000_000, lastDownAtMs = 980_000), "no fetch within 30 s of a failure")
        assertTrue(needsRefresh(null, 1_000_000, lastDownAtMs = 970_000))
    }

    @Test
    fun fetchClassification() {
        // Builds a bare HTTP answer with a JSON content type by default and an empty object body.
        fun http(status: Int, type: String? = "application/json") = SyncAnswer.Http(status, type, null, null, "{}")
        assertEquals(FetchOutcome.OK, classifyFetch(http(200)))
        // A 200 alone is not enough; the content type must also be JSON.
        assertEquals(FetchOutcome.DOWN, classifyFetch(http(200, "text/html")), "a non-JSON 200 is no answer")
        assertEquals(FetchOutcome.NOT_MODIFIED, classifyFetch(http(304, null)))
        assertEquals(FetchOutcome.REFUSED, classifyFetch(http(404)))
        assertEquals(FetchOutcome.REFUSED, classifyFetch(http(401)))
        // Rate limiting and server errors count as DOWN, the same as a timeout, while 401 and 404
        // are REFUSED.
        assertEquals(FetchOutcome.DOWN, classifyFetch(http(429)))
        assertEquals(FetchOutcome.DOWN, classifyFetch(http(503)))
        assertEquals(FetchOutcome.DOWN, classifyFetch(SyncAnswer.Unreachable(UnreachableReason.TIMEOUT)))
    }

    @Test
    fun catalogDigestIsOrderFreeAndVersioned() {
        // The same id and number pairs added in either order give equal hex. Changing one number
        // changes the hex, and the output is always 16 characters.
        val a = CatalogDigest().apply { add("s1", 1); add("s2", 2) }
        val b = CatalogDigest().apply { add("s2", 2); add("s1", 1) }
        assertEquals(a.hex(), b.hex())
        assertEquals(2, a.count)
        assertEquals(16, a.hex().length)
        assertNotEquals(a.hex(), CatalogDigest().apply { add("s1", 1); add("s2", 3) }.hex())
    }

    @Test
    fun artworkUrlSafety() {
        val origin = "https://cdn.example"
        // Only https URLs and origin-relative paths are kept, and relative paths are joined to the
        // origin. Plain http, protocol-relative URLs, script URLs, overlong URLs and dot-dot
        // segments all give null.
        assertEquals("https://img.example/a.png", catalogArtwork("https://img.example/a.png", origin))
        assertEquals("https://cdn.example/logos/x.png", catalogArtwork("/logos/x.png", origin))
        assertNull(catalogArtwork("http://img.example/a.png", origin), "cleartext is not upgraded")
        assertNull(catalogArtwork("//evil.example/a.png", origin))
        assertNull(catalogArtwork("javascript:alert(1)", origin))
        assertNull(catalogArtwork("https://img.example/" + "a".repeat(2048), origin))
        assertNull(stationGeneratedLogo("a/../b", origin))
    }

    @Test
    fun notesParsing() {
        // The duration is 3600 s. "12:34" becomes 754 s, while "99:00" is 5940 s, past the end, so
        // it is dropped. The script text is removed and "v1:02" is not read as a time.
        val notes = parseNotes(
            "<p>Intro &amp; <b>more</b></p><script>steal()</script>" +
                "<ul><li>0:00 Start</li><li>12:34 Topic</li><li>99:00 past the end</li></ul>" +
                "<p>Version v1:02, see <a href=\"https://www.example.org/show\">site</a></p>",
            durationSeconds = 3600,
        )
        val text = notes.blocks.flatMap { it.spans }
        assertEquals(NoteSpan.Text("Intro & "), text.first())
        assertTrue(NoteSpan.Text("more", bold = true) in text)
        assertFalse(text.any { it is NoteSpan.Text && "steal" in it.text })
        assertEquals(listOf(0L, 754L), text.filterIsInstance<NoteSpan.Time>().map { it.seconds })
        assertEquals(2, notes.timeCount)
        assertTrue(notes.blocks.any { it.bullet })
        assertEquals(listOf(NoteLink("site", "https://www.example.org/show", "example.org")), notes.links)
    }
}
