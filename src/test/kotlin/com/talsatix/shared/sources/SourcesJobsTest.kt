package com.talsatix.shared.sources

import com.talsatix.shared.AppCore
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.StreamFailure
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.sources.radiobrowser.RbAnswer
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.sourceHosts
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SourcesJobsTest {
    @TempDir lateinit var dir: Path

    private fun write(path: String, text: String) =
        dir.resolve("data/$path").also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }

    private fun <T> core(block: (StubServer, AppCore) -> T): T = StubServer(dir.resolve("data")).use { stub ->
        AppCore(dir.resolve("app").toFile(), stub.origin, allowLoopback = true, sourceHosts = stub.sourceHosts, audio = StubAudioEngine())
            .use { block(stub, it) }
    }

    @Test
    fun `J27 stations searched on Radio Browser, a dead stream recovered to a fresh URL`() {
        val uuid = "11111111-2222-3333-4444-555555555555"
        write("radiobrowser.json", """[
            {"stationuuid":"$uuid","name":"Jazz One","url":"https://radio.example.com/old","url_resolved":"https://radio.example.com/new",
             "lastcheckok":1,"countrycode":"de","country":"Germany","tags":" ,jazz,smooth","codec":"MP3","bitrate":128},
            {"stationuuid":"11111111-2222-3333-4444-666666666666","name":"Jazz Down","url":"https://radio.example.com/x","lastcheckok":0},
            {"stationuuid":"11111111-2222-3333-4444-777777777777","name":"Jazz Local","url":"http://192.168.1.9/live","lastcheckok":1}]""")
        core { stub, core ->
            assertEquals(RbAnswer.Unavailable::class, core.radioBrowser.search("jazz")::class) // no policy yet
            core.followed.refreshPolicy()
            val hit = (core.radioBrowser.search("  JAZZ ") as RbAnswer.Ok).rows.single() // unchecked and private streams left out
            assertEquals(listOf("Jazz One", "https://radio.example.com/new", "DE", "jazz"),
                listOf(hit.name, hit.streamUrl, hit.countryCode, hit.toCatalogStation().genre))
            core.radioBrowser.search("jazz")
            assertEquals(1, stub.seen.count { it == "GET /json/stations/search" }) // the second answer came from the store

            core.store.rememberRbStation(hit.copy(streamUrl = "https://radio.example.com/old"))
            val old = (parseSafeMediaUrl("https://radio.example.com/old") as SafeMediaUrlResult.Ok).url!!
            val item = PlayableItem("radio:rb:$uuid", PlayableKind.RADIO, "Jazz One", null, old)
            assertEquals(null, core.radioBrowser.recover(item, StreamFailure.NETWORK, 1)) // not yet: a third try or a fatal one
            val fresh = core.radioBrowser.recover(item, StreamFailure.HTTP_FATAL, 1)!!
            assertEquals("https://radio.example.com/new", fresh.source.href)
            assertEquals("https://radio.example.com/new", core.store.rbStation(uuid)!!.stream_url)
        }
    }
}
