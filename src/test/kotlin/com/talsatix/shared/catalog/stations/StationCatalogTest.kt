/*
 * Checks the offline station catalog across full and delta runs. Each run reads a snapshot file
 * that the server serves from the content directory. hold rewrites that file between runs, and the
 * readers must reflect every change. The last step swaps in a manifest whose checksum the run
 * refuses, and confirms the catalog already loaded stays readable. The core is closed inside the
 * server's use block, so it shuts down first.
 */
package com.talsatix.shared.catalog.stations

import com.talsatix.stubs.KeychainSealer
import com.talsatix.shared.AppCore
import com.talsatix.stubs.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** J12: the offline station catalog from the stand-in's manifest, snapshot and changes. */
class StationCatalogTest {
    @TempDir lateinit var dir: Path

    /**
     * Every row has 3 listeners and a city derived from its id. The deleted flag is appended only
     * when it is true.
     */
    private fun row(id: String, name: String, cc: String, genre: String, lat: Double, lon: Double, v: Int, deleted: Boolean = false) =
        """{"id":"$id","slug":"$id","name":"$name","stream":"https://s.example/$id","country":"$cc","cc":"$cc",""" +
            """"genre":"$genre","city":"City $id","lat":$lat,"lon":$lon,"listeners":3,"v":$v${if (deleted) ""","deleted":true""" else ""}}"""

    /**
     * Replaces the whole snapshot on each call, so the next run sees only these rows.
     */
    private fun hold(vararg rows: String) {
        dir.resolve("content/catalog").toFile().mkdirs()
        dir.resolve("content/catalog/stations.json").toFile().writeText(rows.joinToString(",", "[", "]"))
    }

    @Test
    fun `J12 full run imports the snapshot, a delta applies, search, nearby, country and genre read it, a bad sha256 is refused`() {
        hold(
            row("jazz-fm", "Jazz FM", "GB", "Jazz, Blues", 51.5, -0.12, 1),
            row("rock-one", "Rock One", "GB", "Rock", 51.6, -0.1, 1),
            row("radio-paris", "Radio Paris", "FR", "Pop", 48.85, 2.35, 1),
        )
        StubServer(dir.resolve("content")).use { server ->
            val core = AppCore(dir.resolve("data").toFile(), catalogOrigin = server.origin, allowLoopback = true, audio = com.talsatix.stubs.StubAudioEngine(), sealer = KeychainSealer())
            val service = core.catalog
            // The first run has nothing local, so it imports all three rows in full.
            assertEquals(CatalogRunReport.FullDone(3), core.runCatalog())
            val reader = LocalCatalog.reader!!
            assertEquals(listOf("jazz-fm"), reader.search("jazz").map { it.id })
            // The country filter is expected to accept lower case. A station listed under "Jazz,
            // Blues" matches the genre blues.
            assertEquals(setOf("jazz-fm", "rock-one"), reader.byCountry("gb", 10).map { it.id }.toSet())
            assertEquals(listOf("jazz-fm"), reader.byGenre("blues", 10).map { it.id })
            // Searching at jazz-fm's exact coordinates puts it first.
            assertEquals("jazz-fm", nearbyFromCatalog(51.5, -0.12, 1).first().station.id)

            // jazz-fm is renamed at version 2, rock-one is deleted at version 2, and radio-paris
            // stays at version 1. The manual run is expected to apply these as a delta.
            hold(
                row("jazz-fm", "Jazz FM London", "GB", "Jazz, Blues", 51.5, -0.12, 2),
                row("rock-one", "Rock One", "GB", "Rock", 51.6, -0.1, 2, deleted = true),
                row("radio-paris", "Radio Paris", "FR", "Pop", 48.85, 2.35, 1),
            )
            assertEquals(CatalogRunReport.DeltaDone(1, 1, 1), core.runCatalog(manual = true))
            // The new name is searchable, and the deleted station is gone from both the country
            // filter and the count of 2.
            assertEquals(listOf("jazz-fm"), reader.search("london").map { it.id })
            assertEquals(listOf("jazz-fm"), reader.byCountry("GB", 10).map { it.id })
            assertEquals(2, service.status().stations)

            dir.resolve("content/catalog/manifest.json").toFile().writeText(
                """{"schema":1,"url":"/api/v2/catalog/stations/snapshot/s1-000000000002-0000abcd.ndjson.gz","sha256":"${"0".repeat(64)}"}""",
            )
            // needs_full forces the next run to take a full snapshot from this manifest, which the
            // run refuses as BAD_FILE.
            service.store.transaction { it.metaPut("needs_full", "1") }
            assertEquals(CatalogRunReport.Failed(CatalogFailure.BAD_FILE), core.runCatalog(manual = true))
            assertTrue(reader.ready())
            // The reader is still ready after the refused run and still counts the 2 stations from
            // the delta.
            assertEquals(2, reader.count(), "the live catalog stays when a snapshot is refused")
            core.close()
        }
    }
}
