/*
 * Checks that RssParser.parse turns RSS 2.0 and Atom bodies into a show plus episodes ordered
 * newest first. It also checks that bodies over a byte limit or carrying a DTD are refused. Dates
 * arrive as RFC 822 strings in RSS and RFC 3339 in Atom and come out as epoch milliseconds;
 * durations come out as whole seconds. A FeedLimits value passed as the third argument sets the
 * limits, and the default is used when it is left off.
 */
package com.talsatix.shared.feed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class RssParserTest {
    /**
     * The third item repeats guid g2 with a later date and is the one dropped, so the first item
     * with a given guid wins regardless of date, and skipped counts it; the items also mix a GMT
     * and a +0000 date, and an hh:mm:ss, a bare-seconds and a missing duration.
     */
    private val rss = """<?xml version="1.0" encoding="UTF-8"?>
        <rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">
        <channel><title>Night Talk</title><link>https://show.example/</link>
        <item><title>One</title><guid>g1</guid><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>
          <itunes:duration>1:02:03</itunes:duration><enclosure url="https://cdn.example/1.mp3" type="audio/mpeg"/></item>
        <item><title>Two</title><guid>g2</guid><pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate>
          <itunes:duration>95</itunes:duration><enclosure url="https://cdn.example/2.mp3" type="audio/mpeg"/></item>
        <item><title>Two again</title><guid>g2</guid><pubDate>Wed, 03 Jan 2024 10:00:00 GMT</pubDate>
          <enclosure url="https://cdn.example/3.mp3" type="audio/mpeg"/></item>
        </channel></rss>"""

    @Test
    fun `rss episodes newest first, repeated guid dropped, dates and durations read`() {
        val feed = RssParser.parse(rss.toByteArray(), "https://show.example/feed")
        assertEquals("Night Talk", feed.show.title)
        assertEquals(listOf("g2", "g1"), feed.episodes.map { it.guid })
        assertEquals(1, feed.skipped)
        // 2024-01-02T10:00:00Z is 1704067200 s at the start of the year, plus 86,400 for one day
        // and 36,000 for ten hours, giving 1704189600 s.
        assertEquals(1704189600000L, feed.episodes[0].published)
        assertEquals(95, feed.episodes[0].durationSeconds)
        // 1:02:03 reads as 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, feed.episodes[1].durationSeconds)
    }

    @Test
    fun `atom entries read with rfc 3339 dates`() {
        // The second entry has only an updated date, which is used as its publication time, and
        // its offset is +01:00.
        val atom = """<feed xmlns="http://www.w3.org/2005/Atom"><title>Atom Show</title>
            <entry><id>a1</id><title>First</title><published>2024-03-01T08:00:00Z</published>
              <link rel="enclosure" href="https://cdn.example/a1.mp3" type="audio/mpeg"/></entry>
            <entry><id>a2</id><title>Second</title><updated>2024-03-02T08:00:00+01:00</updated>
              <link rel="enclosure" href="https://cdn.example/a2.mp3" type="audio/mpeg"/></entry>
            </feed>"""
        val feed = RssParser.parse(atom.toByteArray(), "https://show.example/atom")
        assertEquals(listOf("a2", "a1"), feed.episodes.map { it.guid })
        // 08:00 at +01:00 is 07:00Z on 2 March: 1709251200 s for 1 March, plus 86,400 and 25,200,
        // gives 1709362800 s.
        assertEquals(1709362800000L, feed.episodes[0].published)
        assertEquals("https://cdn.example/a1.mp3", feed.episodes[1].audioUrl)
    }

    @Test
    fun `over-limit and DTD bodies are refused`() {
        // Copies the default XML limits with only maxBytes lowered to 100, which the RSS body
        // above exceeds.
        val small = FeedLimits(xml = FeedLimits().xml.copy(maxBytes = 100))
        assertThrows(FeedError.TooLarge::class.java) { RssParser.parse(rss.toByteArray(), "https://s.example/", small) }
        // The body is small enough for the default limits, so only the DOCTYPE with its entity
        // declaration causes the refusal.
        val dtd = "<?xml version=\"1.0\"?><!DOCTYPE rss [<!ENTITY x \"y\">]><rss><channel><title>t</title></channel></rss>"
        assertThrows(FeedError.Dtd::class.java) { RssParser.parse(dtd.toByteArray(), "https://s.example/") }
    }
}
