/*
 * Exercises merging per-show latest-episode slices into one list, the rows built from it and its
 * cache codec, with now fixed at 2024-07-31T00:00Z. mergeLatest takes the fresh slices, the
 * previous merged list, the followed podcast ids and now. latestRows, newestPerShow and the cache
 * functions all read its output. The second test pins rfc3339Ms and plausiblePublishedAt on
 * offsets, fractions and impossible or future dates.
 */
package com.talsatix.shared.library

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LatestTest {
    private val now = rfc3339Ms("2024-07-31T00:00:00Z")!!
    private val talk = CatalogPodcast("p1", "talk", "Talk")
    private val news = CatalogPodcast("p2", "news", "News")
    private fun ep(id: String, at: String, audio: String? = "https://cdn.example/$id.mp3") = CatalogEpisode(id, id, id, audio, publishedAt = at)

    @Test
    fun `fresh slices win, a dormant show keeps its newest, rows are windowed and newest first`() {
        // News has only old episodes; it keeps just its newest, n-old, and n-older is dropped.
        val kept = mergeLatest(listOf(LatestSlice(news, listOf(ep("n-old", "2024-01-01T00:00:00Z"), ep("n-older", "2023-12-01T00:00:00Z")))), emptyList(), setOf("p1", "p2"), now)
        assertEquals(listOf("n-old"), kept.map { it.episode.id })
        // Talk's fresh slice replaces its earlier entry t-gone, t0 is dropped for having no audio
        // URL, and news, absent from the fresh slices, keeps n-old; the result is newest first: t2
        // (08:00Z on 30 July), t1, n-old.
        val merged = mergeLatest(
            listOf(LatestSlice(talk, listOf(ep("t2", "2024-07-30T10:00:00+02:00"), ep("t1", "2024-07-20T00:00:00Z"), ep("t0", "2024-07-29T00:00:00Z", audio = null)))),
            kept + LatestEpisode("p1", "talk", "Talk", null, ep("t-gone", "2024-07-25T00:00:00Z"), now - 1),
            setOf("p1", "p2"), now,
        )
        assertEquals(listOf("t2", "t1", "n-old"), merged.map { it.episode.id })
        // Played t1 is removed, and n-old, seven months before now, falls outside the row window.
        assertEquals(listOf("t2"), latestRows(merged, setOf("p1", "p2"), now, played = setOf("t1")).map { it.episode.id })
        assertEquals(listOf("t2", "n-old"), newestPerShow(merged, setOf("p1", "p2")).map { it.episode.id })
        val back = decodeLatestCache(encodeLatestCache(LatestCache(now, setOf("p2", "p1"), merged)))!!
        assertEquals(merged, back.episodes)
        // A payload with only a version and an empty episode array decodes to null, not to an
        // empty cache.
        assertNull(decodeLatestCache("""{"v":1,"eps":[]}"""))
        // Counts above 99 are capped as "99+", and zero gives no badge.
        assertEquals(listOf("99", "99+", null), listOf(badgeText(99), badgeText(100), badgeText(0)))
    }

    @Test
    fun `rfc3339 offsets, fractions and impossible dates`() {
        // The .5 adds 500 ms, and +05:30 puts the instant 5.5 h = 19,800,000 ms before the same
        // wall time in UTC.
        assertEquals(now + 500 - 19_800_000L, rfc3339Ms("2024-07-31T00:00:00.5+05:30"))
        assertNull(rfc3339Ms("2024-13-01T00:00:00Z"))
        // A time two days after now is refused as a publication time.
        assertNull(plausiblePublishedAt("2024-08-02T00:00:00Z", now))
    }
}
