/*
 * Drives one auto-download pass end to end against a StubServer serving a single show page, then
 * checks the after-listen setting and the reconcile helper. The plan returned by core.autoDownload
 * decides which episodes are enqueued and why the rest are held. The same core's store then
 * reflects the seen set, the filed downloads and the spacing of the next feed check. The
 * after-listen half depends on order: the setting is written before each completion is recorded,
 * so the first completion frees nothing and the second frees e3.
 */
package com.talsatix.shared.download

import com.talsatix.stubs.KeychainSealer
import com.talsatix.shared.AppCore
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DownloadsJobTest {
    @TempDir lateinit var dir: Path

    /**
     * Builds one episode JSON object published on day n, so a higher n is newer and n must stay a
     * single digit; a null seconds leaves durationSeconds out entirely.
     */
    private fun ep(n: Int, seconds: Int?) = """{"id":"e$n","slug":"e$n","title":"Ep $n","audioUrl":"https://cdn.example.com/$n.mp3",
        "publishedAt":"2024-01-0${n}T00:00:00Z"${seconds?.let { ",\"durationSeconds\":$it" } ?: ""}}"""

    @Test
    fun `J28 auto-download check planned within the cap, seen kept, the next check spaced, after-listen and reconcile`() {
        Files.createDirectories(dir.resolve("data/api/v2/podcasts/daily"))
        Files.writeString(dir.resolve("data/api/v2/podcasts/daily/page.json"),
            """{"podcast":{"id":"pod-daily","slug":"daily","title":"Daily"},"episodes":[${ep(1, 3600)},${ep(2, null)},${ep(3, 1800)}]}""")
        StubServer(dir.resolve("data")).use { stub ->
            AppCore(dir.resolve("app").toFile(), stub.origin, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
                val me = core.account
                // Newest first; 1800 s = 28.8 MB, unknown = 60 MB, 3600 s = 57.6 MB: the last is held by a 100 MB cap
                val plan = core.autoDownload(listOf("pod-daily" to "daily"), capBytes = 100_000_000)!!
                assertEquals(listOf("e3", "e2") to AutoHeld.CAP, plan.enqueue.map { it.ref!!.id } to plan.held)
                // The seen set holds exactly the enqueued ids; the held e1 is not in it.
                assertEquals(plan.enqueue.map { it.id }.toSet(), core.store.autoSeen(me))
                assertEquals(listOf(false, false), autoSnapshot(core.store, me, null).map { it.done }) // filed as AUTO, queued
                assertEquals(null, core.autoDownload(listOf("pod-daily" to "daily")), "the next feed check is not due yet")

                val (e3, e2) = plan.enqueue.map { it.id }
                val done = PositionInput(RecordKind.EPISODE, "e3", positionMs = 1_000, completed = true)
                core.store.putSetting(me, AfterListen.KEY, AfterListen.storedValue(false))
                core.store.recordPosition(me, done)
                // With after-listen off, the first recorded completion leaves e3's download in
                // place, and afterListen has nothing to free.
                assertEquals(emptyList<String>(), core.afterListen())
                core.store.putSetting(me, AfterListen.KEY, AfterListen.storedValue(true))
                core.store.recordPosition(me, done) // with after-listen on, a completion frees its download at once
                assertEquals(listOf(e2), core.store.downloads(me).map { it.item.id })
                // Ids only in the second set are listed for removal and ids only in the first for
                // re-adding; e3, in both, is left alone.
                assertEquals(ReconcilePlan(remove = listOf(e2), readd = listOf("x")), reconcile(setOf(e3, "x"), setOf(e3, e2)))
            }
        }
    }
}
