package com.talsatix.shared.download

import com.talsatix.stubs.KeychainSealer
import com.talsatix.shared.AppCore
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DownloadsJobTest {
    @TempDir lateinit var dir: Path

    private fun ep(n: Int, seconds: Int?) = """{"id":"e$n","slug":"e$n","title":"Ep $n","audioUrl":"https://cdn.example.com/$n.mp3",
        "publishedAt":"2024-01-0${n}T00:00:00Z"${seconds?.let { ",\"durationSeconds\":$it" } ?: ""}}"""

    @Test
    fun `J28 auto-download check planned within the cap, seen kept, after-listen and reconcile`() {
        Files.createDirectories(dir.resolve("data/api/v2/podcasts/daily"))
        Files.writeString(dir.resolve("data/api/v2/podcasts/daily/page.json"),
            """{"podcast":{"id":"pod-daily","slug":"daily","title":"Daily"},"episodes":[${ep(1, 3600)},${ep(2, null)},${ep(3, 1800)}]}""")
        StubServer(dir.resolve("data")).use { stub ->
            AppCore(dir.resolve("app").toFile(), stub.origin, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
                val me = core.account
                // Newest first; 1800 s = 28.8 MB, unknown = 60 MB, 3600 s = 57.6 MB: the last is held by a 100 MB cap
                val plan = core.autoDownload(listOf("pod-daily" to "daily"), capBytes = 100_000_000)!!
                assertEquals(listOf("e3", "e2") to AutoHeld.CAP, plan.enqueue.map { it.ref!!.id } to plan.held)
                assertEquals(plan.enqueue.map { it.id }.toSet(), core.store.autoSeen(me))
                assertEquals(listOf(false, false), autoSnapshot(core.store, me, null).map { it.done }) // filed as AUTO, queued
                assertEquals(emptyList<String>(), core.autoDownload(listOf("pod-daily" to "daily"), capBytes = 100_000_000)!!.enqueue)

                val (e3, e2) = plan.enqueue.map { it.id }
                val rows = core.store.downloads(me)
                assertEquals(listOf(e3), afterListenTargets(AfterListen.isOn(core.store.setting(me, AfterListen.KEY)), setOf(e3, e2), rows, e2))
                assertEquals(emptyList<String>(), afterListenTargets(AfterListen.isOn("0"), setOf(e3), rows, null))
                assertEquals(ReconcilePlan(remove = listOf(e2), readd = listOf("x")), reconcile(setOf(e3, "x"), setOf(e3, e2)))
            }
        }
    }
}
