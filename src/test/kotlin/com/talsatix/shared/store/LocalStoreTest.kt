/*
 * Runs LocalStore against a fresh in-memory SQLite database for each test, covering the queue cap,
 * eviction of seen records and cached screens, position conflicts and downloads. All tests share
 * one fake clock whose wall and monotonic readings both return the mutable now. A test orders its
 * writes by bumping now between them, and eviction by age or by last use depends on that order.
 * store() fixes the random seed at 1 and lets a test shrink StoreLimits, so a limit is reached
 * with only a few rows.
 */
package com.talsatix.shared.store

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.db.TalsaTixDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.Properties
import kotlin.random.Random

class LocalStoreTest {
    /**
     * Tests add to this between writes so that each later row carries a strictly later time, which
     * eviction order relies on.
     */
    private var now = 1_000L
    private val clock = object : StoreClock {
        override fun wallMs(): Long = now
        override fun monotonicMs(): Long = now
    }
    private val me = AccountId("u1")

    private fun store(limits: StoreLimits = StoreLimits()) = LocalStore(
        JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), TalsaTixDatabase.Schema),
        clock, JdbcDiskFullProbe, Random(1), limits,
    )

    @Test
    fun `the queue keeps its first 500 entries`() {
        val s = store()
        // 501 entries is one past the cap; the assertion shows that the last entry is cut and the
        // first 500 stay in order.
        s.setQueue(me, (1..501).map { QueueEntry(RecordKind.EPISODE, "e$it", "{}") })
        assertEquals((1..500).map { "e$it" }, s.queue(me).map { it.id })
    }

    @Test
    fun `seen records past the limit go oldest first, pinned ones stay`() {
        // seenRows = 1 leaves room for one unpinned record, so the second putSeen must evict
        // something.
        val s = store(StoreLimits(seenRows = 1))
        fun seen(id: String) = SeenRecord(RecordKind.STATION, id, null, id, null, "{}")
        // A station saved as a favourite with its record is pinned; it survives below even though
        // it is the oldest row.
        s.setFavouriteStation(me, "pinned", true, record = seen("pinned"))
        s.putSeen(me, listOf(seen("old")))
        // new is written one millisecond after old, which makes old the oldest unpinned row and
        // the one evicted.
        now += 1
        s.putSeen(me, listOf(seen("new")))
        assertNull(s.readRecord(me, RecordKind.STATION, "old"))
        assertNotNull(s.readRecord(me, RecordKind.STATION, "new"))
        assertNotNull(s.readRecord(me, RecordKind.STATION, "pinned"))
    }

    @Test
    fun `the screen cache stays under its byte limit, least recently used out first`() {
        val s = store(StoreLimits(screenBytes = 10))
        // 11 bytes is over the 10-byte limit on its own, so the write is reported DROPPED and
        // nothing is stored.
        assertEquals(WriteResult.DROPPED, s.putScreen(me, "big", "en", null, "x".repeat(11)))
        // a and b at 5 bytes each fill the 10-byte limit exactly.
        s.putScreen(me, "a", "en", "e1", "aaaaa")
        now += 1
        s.putScreen(me, "b", "en", null, "bbbbb")
        now += 1
        assertEquals("e1", s.readScreen(me, "a", "en")?.etag) // a read makes b the oldest
        now += 1
        // c needs 5 more bytes, so one entry must go; it is b, because the read of a refreshed a's
        // time.
        s.putScreen(me, "c", "en", null, "ccccc")
        assertNull(s.readScreen(me, "b", "en"))
        // a plus c: 5 + 5 = 10 bytes, right at the limit.
        assertEquals(10L, s.measure().screenBytes)
    }

    @Test
    fun `a position conflict is settled by TAKE or KEEP`() {
        val s = store()
        for ((id, choice) in listOf("e1" to ConflictChoice.TAKE, "e2" to ConflictChoice.KEEP)) {
            s.recordPosition(me, PositionInput(RecordKind.EPISODE, id, "p1", positionMs = 1_000))
            // Writes a conflict row straight through the generated queries, with a server position
            // of 9000 ms against the local 1000 ms.
            s.db.libraryQueries.putConflict(me.value, "EPISODE", id, 9_000, 5_000, null, null, 0)
            val key = PositionKey(RecordKind.EPISODE, id)
            assertEquals(9_000L, s.conflictOf(me, key)?.serverPositionMs)
            assertEquals(WriteResult.COMMITTED, s.resolveConflict(me, key, choice))
            assertNull(s.conflictOf(me, key))
        }
        // TAKE adopted the server's 9000 ms for e1, while KEEP left e2 at its local 1000 ms.
        assertEquals(9_000L, s.positionOf(me, RecordKind.EPISODE, "e1")?.input?.positionMs)
        assertEquals(1_000L, s.positionOf(me, RecordKind.EPISODE, "e2")?.input?.positionMs)
    }

    @Test
    fun `a download is added once, marked and removed`() {
        val s = store()
        val url = (parseSafeMediaUrl("https://cdn.example/e1.mp3") as SafeMediaUrlResult.Ok).url
        val kind = PlayableKind.PODCAST_EPISODE
        val item = PlayableItem(playableId(kind, "e1"), kind, "E1", null, url, ref = PlayRef(RecordKind.EPISODE, "e1", "p1"))
        assertEquals(DownloadAdd.QUEUED, s.putDownload(me, item, now))
        // A second add of the same item reports ALREADY instead of queueing a duplicate.
        assertEquals(DownloadAdd.ALREADY, s.putDownload(me, item, now))
        s.markDownload(item.id, DownloadState.DONE, DownloadFailure.NONE, 10, 10)
        assertEquals(DownloadState.DONE, s.downloadOf(me, item.id)?.state)
        // The repeated id and the unknown id are not counted, so only one row is removed.
        assertEquals(1, s.removeDownloads(me, listOf(item.id, item.id, "missing")))
        assertEquals(emptyList<Any>(), s.downloads(me))
    }
}
