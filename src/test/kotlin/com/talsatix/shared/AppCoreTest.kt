/*
 * Runs AppCore end to end over a temporary folder, with stub audio and a test sealer. The tests
 * cover reopening the on-disk store, the guest library offered after sign-in and a sync run, and
 * how favourites and follows turn into list items, library rows and unfilled rows. Each core is
 * closed by use before the test ends.
 */
package com.talsatix.shared

import com.talsatix.stubs.KeychainSealer
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.shared.auth.signIn
import com.talsatix.shared.auth.syncNow
import com.talsatix.shared.store.GuestOffer
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.SeenRecord
import com.talsatix.shared.store.WriteResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AppCoreTest {
    @TempDir
    lateinit var dir: File

    /**
     * Account used by J1 and J4; J3 shadows it with the account that sign-in returns.
     */
    private val me = AccountId("u1")

    @Test
    fun `J1 a new data folder is created, written, closed and read back`() {
        val folder = File(dir, "data")
        // use closes the first core, so the second core must read the value back from the file on
        // disk.
        AppCore(folder, audio = StubAudioEngine(), sealer = KeychainSealer()).use { it.store.putSetting(me, "k", "v") }
        assertTrue(File(folder, AppCore.DB_FILE).isFile)
        AppCore(folder, audio = StubAudioEngine(), sealer = KeychainSealer()).use { assertEquals("v", it.store.setting(me, "k")) }
    }

    @Test
    fun `J3 the guest library is offered after sign-in and copied on yes`() = StubServer().use { stub -> AppCore(dir, stub.origin, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
        val s = core.store
        s.setFavouriteStation(AccountId.DEVICE, "st1", true, slug = "st-one")
        s.setSubscription(AccountId.DEVICE, "p1", true)
        // One guest listen with countsPlay, later expected as one play once it moves to the
        // account.
        s.tallyListen(AccountId.DEVICE, "st1", 120, countsPlay = true, notify = false) // the guest's listening
        val me = core.signIn(stub)
        // The offer stays null until a sync run has merged the account's membership.
        assertNull(s.guestOffer(me)) // not before the account's membership merge
        core.syncNow()
        // Counts one station and one podcast; the listen tally is not part of the offer.
        assertEquals(GuestOffer(stations = 1, podcasts = 1, books = 0), s.guestOffer(me))
        // Answering yes commits two copied items, the station and the podcast.
        assertEquals(WriteResult.COMMITTED to 2, s.answerGuestOffer(me, add = true))
        assertEquals(listOf("st1"), s.listItems(me, LibraryList.FAVOURITE_STATION).map { it.id })
        assertEquals(2L, s.unsentCount(me)) // both copies are queued for the server
        assertNull(s.guestOffer(me)) // answered once
        // The guest's single play now belongs to the signed-in account.
        assertEquals(listOf("st1" to 1L), s.tallies(me).map { it.stationId to it.plays }) // its tallies moved on yes
    } }

    @Test
    fun `J4 favourites and follows give list items, library rows and unfilled rows`() = AppCore(dir, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
        val s = core.store
        val record = SeenRecord(RecordKind.STATION, "st1", null, "Station One", null, "{}")
        s.setFavouriteStation(me, "st1", true, slug = "st-one", record = record)
        s.setFavouriteBook(me, "b1", true, slug = "book-one")
        s.setSubscription(me, "p1", true, slug = "pod-one")
        assertEquals(listOf("st1"), s.listItems(me, LibraryList.FAVOURITE_STATION).map { it.id })
        assertEquals("Station One", s.libraryRows(me, LibraryList.FAVOURITE_STATION).single().title)
        // Only st1 was given a SeenRecord, so the book and the podcast are the unfilled rows,
        // within the limit of 10.
        assertEquals(setOf("b1", "p1"), s.unfilled(me, 10).map { it.id }.toSet())
        s.setSubscription(me, "p1", false)
        assertEquals(emptyList<Any>(), s.listItems(me, LibraryList.SUBSCRIPTION))
        // Unfollowing p1 also removes it from the unfilled rows.
        assertEquals(listOf("b1"), s.unfilled(me, 10).map { it.id })
    }
}
