/*
 * Checks the car layer end to end against an app core stored in the temporary directory. A shared
 * helper seeds two favourite stations. The first test writes station st3's files before starting
 * the local server, then walks the car root, a tab's children, fetching, search, playback buttons,
 * remote presses and scan steps. The second test builds a widget snapshot and a paced now card
 * from the same car source. Each core is opened and closed with use, so no store state carries
 * from one test to the other.
 */
package com.talsatix.shared.car

import com.talsatix.stubs.KeychainSealer
import com.talsatix.shared.AppCore
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.SeenRecord
import com.talsatix.shared.widget.NowCardPacer
import com.talsatix.shared.widget.PaceDecision
import com.talsatix.shared.widget.WidgetJson
import com.talsatix.shared.widget.WidgetLabels
import com.talsatix.shared.widget.buildWidgetSnapshot
import com.talsatix.shared.widget.nowCardOf
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CarJobTest {
    @TempDir lateinit var dir: Path

    /**
     * Marks st1 and then st2 as device favourites, each with its own seen record. The assertions
     * expect them back in the reverse of this order, so reordering the list changes what both
     * tests see.
     */
    private fun favourites(core: AppCore) = listOf("st1" to "Jazz One", "st2" to "Rock Two").forEach { (id, name) ->
        core.store.setFavouriteStation(AccountId.DEVICE, id, true, slug = id, record = SeenRecord(RecordKind.STATION, id, null, name, "https://s.example/$id", """{"row":1,"slug":"$id"}"""))
    }

    @Test
    fun `J34 root tabs, a tab's children from the store, a station opened and searched through the fetch, an id resolved, buttons, a remote press and a scan step`() {
        // st3 is not a favourite. The only way to reach it is through the station page and catalog
        // row written here, which the server reads from this content directory.
        val content = dir.resolve("content").toFile()
        content.resolve("api/v2/stations/st3").mkdirs()
        content.resolve("api/v2/stations/st3/page.json").writeText("""{"station":{"id":"st3","slug":"jazz-three","name":"Jazz Three","streamUrl":"https://s.example/st3"}}""")
        content.resolve("catalog").mkdirs()
        content.resolve("catalog/stations.json").writeText("""[{"id":"st3","slug":"jazz-three","name":"Jazz Three","stream":"https://s.example/st3","v":1}]""")
        StubServer(content.toPath()).use { stub -> AppCore(dir.resolve("app").toFile(), stub.origin, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
            favourites(core)
            val source = core.carSource(AccountId.DEVICE)
            assertEquals(CarTab.entries, carRoot().map { it.tab })
            // Fetches the radio tab's children with default limits at time 0. The favourites
            // section is picked by its resource title, not by its position.
            val radio = carChildren(CarIds.tab(CarTab.RADIO), source, CarLimits(), 0L)!!
            val favs = radio.sections.first { it.title == CarText.Res(CarStr.CAR_SECTION_FAVOURITE_STATIONS) }.items
            assertEquals(listOf(CarText.Plain("Rock Two"), CarText.Plain("Jazz One")), favs.map { it.title })
            // Opening st3 yields one playable item and a screen keyed by the station id. Only
            // after carPut does the car source serve that screen body, which is what the next
            // assertion checks.
            val opened = carFetchStation("st3", core.carFetch)!!
            assertEquals(listOf("radio:st3") to "station.id.st3.page", opened.items.map { it.id } to opened.screen!!.key)
            core.carPut(opened.screen!!)
            assertEquals(opened.screen!!.body, source.screen("station.id.st3.page"))
            // favs[0] is Rock Two (st2), because the list comes back newest first.
            assertEquals(PlayableKind.RADIO, carResolve(favs[0].id, source, 0L)!!.kind)
            // Only names containing "jazz" match. st1 comes from the stored favourites and st3
            // from the fetch, while Rock Two is left out.
            assertEquals(listOf("radio:st1", "radio:st3"), carSearch("jazz", source, 0L, core.carFetch).items.map { it.id })
            // A favourite radio station that is behind live gets five buttons in a fixed order,
            // with GO_LIVE placed before SLEEP.
            val buttons = carButtons(CarNow(PlayableKind.RADIO, favourite = true, behindLive = true, song = CarSong()))
            assertEquals(listOf(CarButtonId.THUMB_UP, CarButtonId.THUMB_DOWN, CarButtonId.FAVOURITE, CarButtonId.GO_LIVE, CarButtonId.SLEEP), buttons.map { it.id })
            val stations = remoteStations(source, 0L)
            // There are only two favourites, so NEXT from the second one lands on the first.
            val next = resolveRemote(RemotePress.NEXT, RemoteContext(PlayableKind.RADIO, stations.favourites[1], stations = stations))
            assertEquals(RemoteAction.PlayItem(stations.favourites[0]), next)
            // With the same second argument, 15 000 gives 2 steps and 4 000 gives 4, so a smaller
            // first value yields more steps.
            assertEquals(2, carScanStep(15_000, 25_000))
            assertEquals(4, carScanStep(4_000, 25_000))
        } }
    }

    @Test
    fun `J35 snapshot built from the car source, coded and decoded, a now card paced`() =
        AppCore(dir.toFile(), audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
            favourites(core)
            // The fields are positional. The test relies only on this being live radio for st1
            // titled Jazz One.
            val now = NowState("radio:st1", PlayableKind.RADIO, "Jazz One", null, "logo", true, false, false, false, null, 1f, false, 0, 1)
            // The art lookup just prefixes the key. The resulting card is expected to be live and
            // to carry no position.
            val card = nowCardOf(now, 5_000, 9_000) { "art:$it" }!!
            assertTrue(card.live && card.positionMs == null)
            val labels = WidgetLabels("-", "Live", "Favourites", "Recents", "Up next", "Open", "Play", "Pause")
            // The snapshot is built at time 9 000, with 2 passed to the builder. A null value maps
            // to "none" through the last lambda.
            val snap = buildWidgetSnapshot(core.carSource(AccountId.DEVICE), card, 2, labels, 9_000, { it ?: "none" })
            assertEquals(listOf("Rock Two", "Jazz One"), snap.favourites.map { it.title })
            // Encoding and then decoding must return an equal snapshot, so every field survives
            // the JSON round trip.
            assertEquals(snap, WidgetJson.decode(WidgetJson.encode(snap)))
            // A fresh pacer whose clock reads 9 000 starts the first card it is offered.
            assertEquals(PaceDecision.Start(card), NowCardPacer({ 9_000 }).offer(card))
        }
}
