// The example: does the host's part and no more. Starts StubServer on stubs/data, creates AppCore
// on a temporary folder pointed at it, and makes the calls a shell would, printing what comes back.
package com.talsatix.example

import com.talsatix.shared.AppCore
import com.talsatix.shared.auth.SignInResult
import com.talsatix.shared.catalog.CatalogLeg
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.buildHomeView
import com.talsatix.shared.catalog.homePageRequest
import com.talsatix.shared.catalog.parseHomePage
import com.talsatix.shared.catalog.screenKey
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.search.parseSearchPage
import com.talsatix.shared.search.searchPageRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.stubs.KeychainSealer
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.connect
import com.talsatix.stubs.sync
import java.nio.file.Files
import java.nio.file.Path

/**
 * Both resources use `use`, so the core closes before the stub server and "closed" prints only
 * after both are closed.
 */
fun main() {
    StubServer(Path.of("stubs/data")).use { stub ->
        val audio = StubAudioEngine()
        AppCore(Files.createTempDirectory("talsatix").toFile(), stub.origin, audio = audio, sealer = KeychainSealer()).use { core ->
            val (code, state) = stub.connect(core.session.begin("Example desktop", "en")!!)
            // The cast throws if sign-in ended in anything other than SignedIn.
            val me = (core.session.complete(code, state) as SignInResult.SignedIn).account.account
            println("signed in: ${me.value}, ${core.session.state()}")

            core.store.setFavouriteStation(me, "st-jazz", true, slug = "jazz-one")
            // Kept so the loop below can tell when a new run result arrives.
            val before = core.sync.last
            core.sync.foreground(true)
            // Compares by identity (===), so any finished run ends the wait, even one equal to the
            // last; it polls every 20 ms and has no timeout.
            while (core.sync.last === before) Thread.sleep(20)
            println("synced: ${core.sync.last!!.flush}; server favourites ${stub.sync.favouriteStations.keys}")

            // No screen is cached yet, so this fetch goes to the server and stores what it
            // returns.
            val home = parseHomePage(core.fetch(homePageRequest(null)!!, screenKey(CatalogLeg.HOME_PAGE))!!, stub.origin)!!
            println("home blocks: ${buildHomeView(home, 0L, emptyList(), MediaFilter.ALL).map { it.key }}")

            // Search goes straight through the transport, bypassing the screen cache; the cast
            // throws on any answer that is not Http.
            val answer = core.transport.exchange(searchPageRequest("rock", SearchTab.ALL)!!) as SyncAnswer.Http
            println("search 'rock': ${parseSearchPage(answer.body, stub.origin, SearchTab.ALL)!!.rows.map { it.title }}")

            // stationPlayable is given every home station by id, along with the first station.
            val station = stationPlayable(home.stations.first(), home.stations.associateBy { it.id })!!
            core.player.play(listOf(station), 0)
            // Gives the player thread time to open the stream before its state is printed.
            Thread.sleep(300)
            println("playing: ${core.player.now?.title} (${audio.opened.lastOrNull()}), playing=${core.player.now?.playing}")
        }
    }
    println("closed")
}
