package com.talsatix.shared.catalog.stations

import app.cash.sqldelight.db.SqlDriver
import com.talsatix.shared.auth.sha256
import com.talsatix.shared.catalogdb.CatalogDatabase
import com.talsatix.shared.catalogdb.CatalogQueries
import com.talsatix.shared.sources.FailureKind
import com.talsatix.shared.sources.SourceAnswer
import com.talsatix.shared.sources.SourceRequest
import kotlin.text.Regex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.longOrNull

private const val MAX_PAGES = 200

private const val PAGE_LIMIT = 2000

// 30 days
private const val BASE_MAX_AGE_MS = 2_592_000_000L

private const val INSERT_BATCH = 2_000

/**
 * The manifest is capped at 64 KiB.
 */
private const val MANIFEST_BYTES = 65_536

private const val MANIFEST_TIMEOUT_MS = 10_000

/**
 * A snapshot is capped at 32 MiB.
 */
private const val SNAPSHOT_BYTES = 33_554_432

private const val SNAPSHOT_TIMEOUT_MS = 120_000

/**
 * Each delta page is capped at 8 MiB.
 */
private const val PAGE_BYTES = 8_388_608

private const val PAGE_TIMEOUT_MS = 20_000

/** Accepted shape of a snapshot path on the origin. */
internal val SNAPSHOT_URL =
    Regex("^/api/v2/catalog/stations/snapshot/s[0-9]{1,3}-[0-9]{12}-[0-9a-f]{8}\\.ndjson\\.gz$")

/** Accepted shape of a delta cursor: numeric position, dash, short token. */
internal val CURSOR = Regex("^[0-9]{1,15}-[A-Za-z0-9_-]{0,64}$")

/**
 * This wraps a finished run report so it can be thrown. It sets no message or cause.
 */
private class Stop(val report: CatalogRunReport) : Exception()

/**
 * The platform-free sync algorithm. It speaks only to the transport and the store it is
 * handed and deals in bytes, digests, transactions and verdicts.
 *
 * A full snapshot is imported into the `.next` candidate and swapped in only after its
 * checksum, schema, declared count and digest all match; any mismatch or failure discards the
 * candidate and leaves the installed base untouched.
 */
public class StationCatalogSync(
    private val store: StationCatalogStore,
) {

    public fun runOnce(ctx: CatalogRunContext): CatalogRunReport {
        if (!ctx.policyCatalogEnabled) return CatalogRunReport.Disabled
        return try {
            run(ctx)
        } catch (s: Stop) {
            s.report
        } catch (_: GunzipError) {
            CatalogRunReport.Failed(CatalogFailure.BAD_FILE)
        } catch (_: Exception) {
            // Anything else is a storage or database failure.
            CatalogRunReport.Failed(CatalogFailure.STORAGE)
        }
    }

    // MARK: - Delta

    private fun run(ctx: CatalogRunContext): CatalogRunReport {
        val meta = store.meta()
        val needsFull = meta == null || meta["schema"] != "1" ||
            meta["needs_full"] == "1" ||
            run {
                // A missing or unreadable base_built_ms counts as 0, so the age is huge and forces
                // a rebuild. A negative age beyond the limit means the clock moved back. meta is
                // non-null here because of the short-circuit above.
                val age = ctx.nowMs - (meta["base_built_ms"]?.toLongOrNull() ?: 0L)
                // The base is rebuilt once it is more than 30 days off.
                age > BASE_MAX_AGE_MS || age < -BASE_MAX_AGE_MS
            }
        if (needsFull) return full(ctx)
        // The throttle applies only to automatic runs.
        if (!ctx.manual) {
            val last = meta?.get("last_sync_ms")?.toLongOrNull() ?: 0L
            // A negative difference (clock moved back) falls outside 0 until the interval, so it
            // does not throttle and the delta runs.
            if (ctx.nowMs - last in 0 until ctx.minDeltaIntervalMs) return CatalogRunReport.UpToDate
        }
        return delta(ctx, meta ?: emptyMap())
    }

    // MARK: - Transport plumbing (every step rechecks the deadline and clamps its timeout)

    private fun get(
        ctx: CatalogRunContext,
        path: String,
        maxBytes: Int,
        timeoutMs: Int,
        accept: String,
    ): ByteArray {
        val left = ctx.deadlineMs - ctx.nowMs
        if (left <= 0) throw Stop(CatalogRunReport.Failed(CatalogFailure.DEADLINE))
        val req = SourceRequest(
            url = ctx.origin + path,
            accept = accept,
            maxBytes = maxBytes,
            timeoutMs = minOf(timeoutMs.toLong(), left).toInt(),
        )
        return when (val a = ctx.transport.fetch(req)) {
            is SourceAnswer.Ok ->
                if (a.status == 200) a.body else throw Stop(CatalogRunReport.Failed(CatalogFailure.HTTP))
            is SourceAnswer.NotModified -> throw Stop(CatalogRunReport.Failed(CatalogFailure.HTTP))
            is SourceAnswer.Refused -> throw Stop(CatalogRunReport.Failed(CatalogFailure.REFUSED))
            is SourceAnswer.Failed -> {
                // A 410 becomes Gone so each caller can choose: the delta path falls back to a
                // full rebuild, while the snapshot download reports an HTTP failure.
                if (a.status == 410) throw Gone()
                val f = a.kind
                throw Stop(
                    CatalogRunReport.Failed(
                        when (f) {
                            FailureKind.HTTP -> CatalogFailure.HTTP
                            else -> CatalogFailure.NETWORK
                        },
                    ),
                )
            }
        }
    }

    private class Gone : Exception()

    private fun envelope(body: ByteArray): JsonObject {
        val root =
            RowWire.parseObject(body.decodeToString())
                ?: throw Stop(CatalogRunReport.Failed(CatalogFailure.BAD_MANIFEST))
        return root["data"] as? JsonObject
            ?: throw Stop(CatalogRunReport.Failed(CatalogFailure.BAD_MANIFEST))
    }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * long() rejects quoted numbers, so a schema sent as "1" fails the check.
     */
    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    // MARK: - Full snapshot (also the recovery for every delta failure)

    private fun full(ctx: CatalogRunContext): CatalogRunReport {
        // Manifest: small, short budget.
        val manifest = get(ctx, "/api/v2/catalog/stations/manifest", MANIFEST_BYTES, MANIFEST_TIMEOUT_MS, "application/json")
        val man = envelope(manifest)
        if (man.long("schema") != 1L) {
            throw Stop(CatalogRunReport.Failed(CatalogFailure.UNSUPPORTED_SCHEMA))
        }
        val urlPath =
            man.text("url")?.takeIf { SNAPSHOT_URL.matches(it) }
                ?: throw Stop(CatalogRunReport.Failed(CatalogFailure.BAD_MANIFEST))
        val expectedSha =
            man.text("sha256")?.lowercase()
                ?.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
                ?: throw Stop(CatalogRunReport.Failed(CatalogFailure.BAD_MANIFEST))

        val gz =
            try {
                get(ctx, urlPath, SNAPSHOT_BYTES, SNAPSHOT_TIMEOUT_MS, "application/gzip")
            } catch (_: Gone) {
                throw Stop(CatalogRunReport.Failed(CatalogFailure.HTTP))
            }
        if (hex(sha256(gz)) != expectedSha) {
            throw Stop(CatalogRunReport.Failed(CatalogFailure.BAD_FILE))
        }

        // Import the verified snapshot into the candidate and swap it in. A mismatch or a
        // failure discards the candidate and leaves the installed base untouched.
        val next = store.openNext()
        try {
            val rows = importSnapshot(next, gz, ctx.nowMs)
            // The swap happens only after importSnapshot returns, and it returns only once every
            // check has passed.
            store.swapIn(next)
            return CatalogRunReport.FullDone(rows)
        } catch (e: Throwable) {
            // Close and discard the candidate, then rethrow.
            runCatching { next.close() }
            store.discardNext()
            throw e
        }
    }

    /** Imports the verified snapshot into `next` and writes its metadata. Returns the row count. */
    private fun importSnapshot(next: SqlDriver, gz: ByteArray, nowMs: Long): Int {
        fun badFile(): Nothing = throw Stop(CatalogRunReport.Failed(CatalogFailure.BAD_FILE))

        val db = CatalogDatabase(next)
        val q = db.catalogQueries
        var header: JsonObject? = null
        var trailer: JsonObject? = null
        val pending = ArrayList<CatalogRow>(INSERT_BATCH)
        var stored = 0
        fun flush() {
            if (pending.isEmpty()) return
            db.transaction { for (r in pending) applyRow(q, r) }
            stored += pending.size
            pending.clear()
        }

        // Stream the lines; rows are written in batches, header and trailer are checked afterwards.
        gunzipLines(gz) { line ->
            val o = RowWire.parseObject(line) ?: badFile()
            when (o.text("t")) {
                "h" -> {
                    // The header must be the first line, before any row is buffered or stored.
                    if (header != null || stored > 0 || pending.isNotEmpty()) badFile()
                    header = o
                }
                "e" -> {
                    if (trailer != null) badFile()
                    trailer = o
                }
                else -> { // station row; only valid between header and trailer
                    // Rows before the header or after the trailer make the file invalid.
                    if (header == null || trailer != null) badFile()
                    pending += RowWire.parseRow(o) ?: badFile()
                    if (pending.size >= INSERT_BATCH) flush()
                }
            }
        }
        // This writes the last batch, which holds fewer than 2000 rows.
        flush()

        val h = header ?: badFile()
        val t = trailer ?: badFile()
        if (h.long("schema") != 1L) {
            throw Stop(CatalogRunReport.Failed(CatalogFailure.UNSUPPORTED_SCHEMA))
        }
        val version = h.text("version") ?: badFile()
        val cursor = h.text("cursor")?.takeIf { CURSOR.matches(it) } ?: badFile()
        val digest = CatalogDigest()
        q.idVersions().executeAsList().forEach { digest.add(it.id, it.v) }
        val declaredRows = (t.long("rows") ?: badFile()).toInt()
        // stored counts applied rows, while digest.count counts distinct ids in the table, so a
        // snapshot that repeats an id fails here.
        if (digest.count != declaredRows || digest.count != stored || digest.hex() != t.text("digest")) {
            badFile()
        }
        // The full-text index must hold one entry per station too.
        if (q.ftsCount().executeAsOne().toInt() != digest.count) badFile()

        // Record the base's metadata in one transaction.
        db.transaction {
            q.metaPut("schema", "1")
            q.metaPut("version", version)
            q.metaPut("cursor", cursor)
            q.metaPut("base_built_ms", nowMs.toString())
            q.metaPut("last_sync_ms", nowMs.toString())
            // Writing needs_full as 0 clears any rebuild request left by a failed delta.
            q.metaPut("needs_full", "0")
        }
        return digest.count
    }

    // MARK: - Delta pages

    private fun delta(ctx: CatalogRunContext, meta: Map<String, String>): CatalogRunReport {
        // A missing or malformed cursor cannot resume, so a full rebuild is requested instead.
        var cursor = meta["cursor"]?.takeIf { CURSOR.matches(it) } ?: return markFull()
        var upserts = 0
        var deletes = 0
        var pages = 0
        var completed = false

        while (pages < MAX_PAGES) {
            val body =
                try {
                    get(
                        ctx,
                        "/api/v2/catalog/stations/changes?since=$cursor&limit=$PAGE_LIMIT",
                        PAGE_BYTES,
                        PAGE_TIMEOUT_MS,
                        "application/json",
                    )
                } catch (_: Gone) {
                    return markFull()
                }
            val data = envelope(body)

            // Validate and lower the whole page before writing anything: a bad row marks the
            // store for a full rebuild (never a partial write), a bad frame stops cleanly.
            val newCursor = data.text("cursor")?.takeIf { CURSOR.matches(it) }
                ?: throw Stop(CatalogRunReport.Failed(CatalogFailure.BAD_MANIFEST))
            val upList = data["upserts"] as? JsonArray ?: JsonArray(emptyList())
            // The return inside map leaves delta itself because map is inline, so one unparseable
            // upsert marks the store for a full rebuild before anything on the page is written.
            val rows = upList.map { (it as? JsonObject)?.let(RowWire::parseRow) ?: return markFull() }
            val delIds =
                (data["deletes"] as? JsonArray ?: JsonArray(emptyList())).map {
                    (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf(String::isNotEmpty)
                        ?: return markFull()
                }
            val more = (data["more"] as? JsonPrimitive)?.takeIf { !it.isString }?.boolean
                ?: return markFull()
            // A page with more=true and an unchanged cursor would fetch the same page forever.
            if (more && newCursor == cursor) return markFull() // a page claiming progress must move

            // Rows, deletes and the cursor advance in one transaction.
            val applied =
                store.transaction { q ->
                    rows.forEach { applyRow(q, it) }
                    delIds.forEach { removeStation(q, it) }
                    q.metaPut("cursor", newCursor)
                }
            // If the transaction did not apply, the counters and cursor stay as they were and the
            // run ends.
            if (!applied) return CatalogRunReport.WaitingNetwork
            upserts += rows.size
            deletes += delIds.size
            pages++
            cursor = newCursor

            if (!more) {
                if (!checkMatches(data["check"])) return markFull()
                completed = true
                break
            }
        }
        // last_sync_ms moves only after the final page. After 200 pages without finishing, the
        // next automatic run is not throttled.
        if (completed) store.transaction { it.metaPut("last_sync_ms", ctx.nowMs.toString()) }
        // UpToDate needs a completed sync with no changes. An incomplete run reports DeltaDone
        // even with zero changes.
        return if (upserts == 0 && deletes == 0 && completed) CatalogRunReport.UpToDate
        else CatalogRunReport.DeltaDone(upserts, deletes, pages)
    }

    private fun checkMatches(check: JsonElement?): Boolean {
        // A missing check is accepted. A present but malformed check fails, which leads to a full
        // rebuild.
        val obj = check as? JsonObject ?: return true
        val rows = obj.long("rows")?.toInt() ?: return false
        val digest = obj.text("digest") ?: return false
        val exclude =
            (obj["excludeIds"] as? JsonArray ?: JsonArray(emptyList()))
                .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                .toHashSet()
        // A null read counts as a mismatch.
        val mine = store.read { q ->
            val d = CatalogDigest()
            // Ids listed in excludeIds are left out of the local digest before comparing.
            q.idVersions().executeAsList().forEach { if (it.id !in exclude) d.add(it.id, it.v) }
            d
        } ?: return false
        return mine.count == rows && mine.hex() == digest
    }

    private fun markFull(): CatalogRunReport {
        store.transaction { it.metaPut("needs_full", "1") }
        return CatalogRunReport.NeedsFull
    }

    // MARK: - Row persistence (shared by the full and delta paths)

    private fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        val hexDigits = "0123456789abcdef"
        for (b in bytes) {
            // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes 255 and is written
            // as "ff".
            val v = b.toInt() and 0xFF
            append(hexDigits[v shr 4]).append(hexDigits[v and 0x0F])
        }
    }

    private fun applyRow(q: CatalogQueries, r: CatalogRow) {
        val existing = q.numOf(r.id).executeAsOneOrNull()
        if (existing != null) {
            // Old FTS and rb entries go first so an update leaves no stale search or rb rows.
            q.ftsDelete(existing)
            q.deleteRbOf(r.id)
        }
        q.upsertStation(
            r.id, r.slug, r.name, r.stream, r.logo, r.logoV, r.genre, r.country, r.cc, r.language,
            r.state, r.city, r.callSign, r.frequency, r.lat, r.lon, r.bitrate?.toLong(),
            r.codec, r.listeners.toLong(), if (r.recOptOut) 1L else 0L, r.v,
        )
        // The number is read again after the upsert because the FTS entry is keyed by it and the
        // old one was deleted above.
        val num = q.numOf(r.id).executeAsOne()
        // The full-text entry covers name, city, state and genre, folded into one normal form.
        q.ftsPut(num, CatalogFold.indexText(r.name, r.city, r.state, r.genre))
        r.rb.forEach { q.putRb(it, r.id) }
    }

    private fun removeStation(q: CatalogQueries, id: String) {
        val existing = q.numOf(id).executeAsOneOrNull()
        if (existing != null) q.ftsDelete(existing)
        q.deleteRbOf(id)
        q.deleteStationById(id)
    }
}
