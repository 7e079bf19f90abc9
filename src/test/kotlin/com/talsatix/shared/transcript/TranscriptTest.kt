/*
 * Checks transcript parsing and the search helpers built on it. parseTranscript turns an episode
 * page's transcript array into lines with normalised text and start times in ms. It yields null
 * for a non-feed source or a transcript with no text, and sets timed only when most lines carry
 * times. lineAt, searchLines, matchRanges and stepHit then work on those lines for follow-along
 * and search.
 */
package com.talsatix.shared.transcript

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TranscriptTest {
    private fun page(lines: String) = Json.parseToJsonElement("""{"transcriptSource":"feed","transcript":[$lines]}""") as JsonObject

    @Test
    fun `J29 transcript parsed from an episode page, line at a time, hits searched and stepped`() {
        // The first text holds a double space and a tab, which parsing collapses to single spaces.
        val t = parseTranscript(page("""{"startSeconds":0,"speaker":"Ana","text":"Bienvenue  au\tcafé"},
            {"startSeconds":5,"text":"Le CAFE du matin"},{"startSeconds":3,"text":"back in time"},{"startSeconds":9,"text":"Au revoir"},{"startSeconds":12,"text":"Fin"}"""))!!
        assertEquals(listOf(0L, 5000L, null, 9000L, 12000L), t.lines.map { it.startMs }) // a time going back degrades
        assertEquals("Bienvenue au café", t.lines[0].text)
        // 7000 ms falls in the line starting at 5000 ms, which is index 1; the untimed line after
        // it is skipped.
        assertEquals(1, lineAt(t, 7_000))
        // An untimed transcript never reports a current line.
        assertEquals(-1, lineAt(t.copy(timed = false), 7_000))
        // Search trims the query and ignores case and accents: "cafe" hits both "café" and "CAFE".
        val hits = searchLines(t, " cafe ")
        assertEquals(listOf(0, 1), hits)
        // "Bienvenue " is 10 characters and "au " is 3, so "café" spans indices 13 to 16.
        assertEquals(listOf(13..16), matchRanges(t.lines[0].text, "CAFÉ"))
        assertEquals(listOf(4..5), matchRanges("사람과 사랑", "사랑")) // a Hangul syllable is not cut to its first consonant
        assertEquals(1, stepHit(hits, 0, forward = true))
        assertEquals(0, stepHit(hits, 1, forward = true)) // wraps
        assertEquals(1, stepHit(hits, 0, forward = false))
        // A one-letter query gives no hits.
        assertEquals(emptyList<Int>(), searchLines(t, "c"))
    }

    @Test
    fun `only a feed transcript with mostly timed lines is timed, other pages have none`() {
        assertNull(parseTranscript(Json.parseToJsonElement("""{"transcriptSource":"asr","transcript":[]}""") as JsonObject))
        assertNull(parseTranscript(page("""{"text":"   "}""")))
        // One timed line out of two is not a majority, so the transcript is not timed.
        assertFalse(parseTranscript(page("""{"startSeconds":1,"text":"a"},{"text":"b"}"""))!!.timed)
    }
}
