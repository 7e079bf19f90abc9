/*
 * Checks the player's pure rules by calling them directly with fixed inputs and no AppCore. The
 * rules covered are ICY metadata removal and title judging, HLS variant choice and live reloads,
 * the sound DSP and pref merging, live retry backoff, the sleep timer, skip lengths and media URL
 * checks. Clocks come in as lambdas and randomness as a seeded Random, so timing results repeat.
 */
package com.talsatix.shared.player

import com.talsatix.shared.player.hls.HlsCursor
import com.talsatix.shared.player.hls.HlsParse
import com.talsatix.shared.player.hls.chooseVariant
import com.talsatix.shared.player.hls.parseHls
import com.talsatix.shared.player.titles.DisplayVerdict
import kotlin.math.sin
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlayerRulesTest {
    @Test
    fun `J8 an ICY block split across feeds is taken out of the audio and judged`() {
        // Padded with zero bytes to 48, the size the length byte of 3 announces, since ICY counts
        // metadata in 16-byte units.
        val text = "StreamTitle='Nina Simone - Feeling Good';".toByteArray(Charsets.ISO_8859_1)
        val block = text.copyOf(48)
        // With a metadata interval of 16 the stream is 16 audio bytes, the length byte, the
        // 48-byte block, then 16 more audio bytes.
        val stream = ByteArray(16) { 1 } + byteArrayOf(3) + block + ByteArray(16) { 2 }
        val blocks = mutableListOf<String>()
        val audio = java.io.ByteArrayOutputStream()
        val demux = IcyDemuxer(16) { blocks += it }
        // Splits at 10 and 30 so the length byte at offset 16 falls in the second feed and the
        // block runs into the third; the demuxer must carry its state across calls.
        listOf(0 until 10, 10 until 30, 30 until stream.size).forEach { r ->
            demux.feed(stream, r.first, r.count()) { b, o, n -> audio.write(b, o, n) }
        }
        assertEquals(List(16) { 1.toByte() } + List(16) { 2.toByte() }, audio.toByteArray().toList())
        val raw = parseStreamTitle(blocks.single())!!
        val judged = judgeStreamTitle(raw, "Jazz FM")
        assertEquals("Nina Simone" to "Feeling Good", judged.artist to judged.title)
        // Words that only hold "video" or "hd" stay whole; a bracketed tag goes.
        assertEquals(listOf("Video Killed the Radio Star", "Withdrawn"), listOf("Video Killed the Radio Star", "Withdrawn (Official Video) [HD]")
            .map { judgeStreamTitle("The Buggles - $it", "Jazz FM").title })
        // Junk is refused: the station's own name and an ad break show nothing.
        assertNull(judgeStreamTitle("Jazz FM", "Jazz FM").shown)
        assertEquals(DisplayVerdict.Station, judgeStreamTitle("Jazz FM", "Jazz FM").verdict)
    }

    @Test
    fun `J9 master picks the audio variant within 192 kbps and the live window reloads by target`() {
        val master = parseHls(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.5\"\nlo.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\"\nmid.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\"\nvideo.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=256000,CODECS=\"mp4a.40.2\"\nhi.m3u8\n",
        ) as HlsParse.Master
        // 256k is over 192 kbps and the 800k variant carries video, so the highest audio-only
        // choice left is 128k, mid.
        assertEquals("mid.m3u8", chooseVariant(master.variants)?.uri)
        fun media(seq: Int, n: Int) = (parseHls(
            "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$seq\n" +
                (seq until seq + n).joinToString("") { "#EXTINF:6.0,\ns$it.aac\n" },
        ) as HlsParse.Media).media
        val cursor = HlsCursor()
        // The first load of segments 5 to 9 starts three from the live edge, at 7.
        assertEquals(listOf(7L, 8L, 9L), cursor.onPlaylist(media(5, 5), 0).map { it.seq })
        assertEquals(6_000L, cursor.reloadAfterMs())
        // Reloaded at 6_000 with nothing new gives no segments, and the next reload comes at half
        // the target, 3_000.
        assertTrue(cursor.onPlaylist(media(5, 5), 6_000).isEmpty())
        assertEquals(3_000L, cursor.reloadAfterMs())
        // A gap rejoins at the live edge and marks the first kept segment.
        val rejoined = cursor.onPlaylist(media(20, 5), 9_000)
        assertTrue(rejoined.first().discontinuity && cursor.behindLive)
    }

    @Test
    fun `J10 Clear EQ cuts rumble, Even lifts a quiet tone, and show prefs win over global`() {
        fun tone(hz: Double, amp: Double) = ShortArray(48_000) { (amp * 32767 * sin(2 * Math.PI * hz * it / 48_000)).toInt().toShort() }
        fun rms(s: ShortArray) = kotlin.math.sqrt(s.takeLast(24_000).sumOf { it.toDouble() * it } / 24_000)
        fun run(input: ShortArray, sound: AdvancedSound) = ShortArray(input.size).also {
            AdvancedSoundDsp(48_000, 1).processPcm16(input, it, input.size, sound)
        }
        val rumble = tone(40.0, 0.5)
        assertTrue(rms(run(rumble, AdvancedSound(clear = true))) < rms(rumble) * 0.5)
        val quiet = tone(1000.0, 0.1)
        assertTrue(rms(run(quiet, AdvancedSound(even = true))) > rms(quiet) * 1.2)
        assertEquals(quiet.toList(), run(quiet, AdvancedSound.OFF).toList())
        // The result takes evenVolume from the second argument and mono from the first.
        val sound = effectiveSound(SoundPrefs(evenVolume = true, mono = true), SoundPrefs(evenVolume = false, mono = false))
        assertEquals(false to true, sound.evenOn to sound.monoOn)
    }

    @Test
    fun `live retry backs off 1 2 4 5 s, non-retryable and long outages give up`() {
        var now = 0L
        // Reads the clock through now and uses a seeded Random, so the jittered delays repeat.
        val policy = LiveRetryPolicy({ now }, Random(1))
        val delays = (1..5).map { policy.onFailure(StreamFailure.NETWORK, wanted = true).delayMs!! }
        // Each delay lies between its base and a quarter above, e.g. 4_000..5_000 for the third;
        // the base stops growing at 5 s.
        listOf(1_000L, 2_000L, 4_000L, 5_000L, 5_000L).zip(delays).forEach { (base, d) -> assertTrue(d in base..base * 5 / 4) }
        assertEquals(LiveStatus.UNREACHABLE, policy.onFailure(StreamFailure.HTTP_FATAL, true).status)
        now = 1_000
        policy.onFailure(StreamFailure.TIMEOUT, true)
        // GIVE_UP_AFTER_MS into the outage, no retry delay is offered.
        now += LiveReconnect.GIVE_UP_AFTER_MS
        assertNull(policy.onFailure(StreamFailure.TIMEOUT, true).delayMs)
        // The on-demand budget is 60 s of outage.
        val finite = LiveRetryPolicy({ now }, Random(1), 60_000L)
        finite.onFailure(StreamFailure.NETWORK, true)
        now += 60_000
        assertNull(finite.onFailure(StreamFailure.NETWORK, true).delayMs)
        assertEquals(StreamFailure.HTTP_RETRYABLE, classifyStreamError(StreamErrorFacts(false, 503, false, false, false, true)))
    }

    @Test
    fun `sleep timer fades over the last 20 s and stops at its end`() {
        val timed = SleepMode.Timed(endsAtMs = 100_000, minutes = 15)
        // 70_000 is 30 s before the end, outside the 20 s fade, so full volume; at 90_000 10 s are
        // left, halfway through the fade, so 0.5.
        assertEquals(1f, sleepVolume(timed, 70_000))
        assertEquals(0.5f, sleepVolume(timed, 90_000))
        assertTrue(!sleepDue(timed, 99_999) && sleepDue(timed, 100_000))
        assertEquals(1, sleepRemainingMinutes(timed, 99_000))
        assertTrue(!sleepEndAllowed(live = true, hasDuration = true))
    }

    @Test
    fun `skip lengths come from the offered choices and stay inside the item`() {
        assertEquals(SKIP_BACK_DEFAULT, parseSkipBack("7"))
        assertEquals(45, parseSkipForward("45"))
        // 10 s back by 15 s stops at 0; 50 s forward by 30 s stops at the 60 s length.
        assertEquals(0L, skipTarget(10_000, 60_000, 15, SkipDir.BACK))
        assertEquals(60_000L, skipTarget(50_000, 60_000, 30, SkipDir.FORWARD))
        assertEquals("3m", skipLabel(180))
    }

    @Test
    fun `media URLs other than plain http(s) without credentials are refused`() {
        fun reason(raw: String) = (parseSafeMediaUrl(raw) as? SafeMediaUrlResult.Rejected)?.reason
        assertEquals(MediaUrlRejection.UNSUPPORTED_SCHEME, reason("file:///etc/passwd"))
        assertEquals(MediaUrlRejection.EMBEDDED_CREDENTIALS, reason("https://u:p@host/a.mp3"))
        assertEquals(MediaUrlRejection.PROTOCOL_RELATIVE, reason("//host/a.mp3"))
        assertEquals(MediaUrlRejection.CONTROL_CHARACTERS, reason("https://host/a b.mp3"))
        // A port past 65535 is malformed.
        assertEquals(MediaUrlRejection.MALFORMED, reason("https://host:99999/a.mp3"))
        assertEquals("host", (parseSafeMediaUrl(" https://host/a.mp3 ") as SafeMediaUrlResult.Ok).url.host)
    }
}
