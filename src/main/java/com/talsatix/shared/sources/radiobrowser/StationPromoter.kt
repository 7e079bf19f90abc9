package com.talsatix.shared.sources.radiobrowser

import com.talsatix.shared.catalog.stations.CatalogStation
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Promotes RadioBrowser stations to the server directory one at a time, taken from the
 * stations' due set ([LocalStore.rbDue]). A 401 stops the pass; a rate limit stops it and
 * pushes back the retry clock. In device mode there is no account to ask, so it only resolves
 * stations the catalogue already lists and adopts them.
 */
public class StationPromoter(
    /** Re-read on each call. */
    private val storeOf: () -> LocalStore,
    private val catalogue: (String) -> CatalogStation?,
    private val sync: SyncTransport,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = {},
) {
    private val store: LocalStore get() = storeOf()
    // Set only on a 429 or 503. Until it passes, runs skip asking the server, but catalogue
    // resolution and adoption still happen.
    @Volatile private var retryAtMs: Long = 0L

    public fun runOnce(account: AccountId, deadlineMs: Long = Long.MAX_VALUE): PromoteReport {
        // Device mode never calls the server, so it proposes nothing and cannot stop.
        if (account == AccountId.DEVICE) {
            val resolved = resolveFromCatalogue()
            return PromoteReport(resolved = resolved, adopted = store.adoptRbStations(account))
        }
        store.wantRbFavourites(account)
        val resolved = resolveFromCatalogue()
        var proposed = 0
        var stopped = false
        // The retry clock only gates asking. The due set is read after this check.
        if (nowMs() >= retryAtMs) {
            val due = store.rbDue(nowMs())
            for ((i, s) in due.withIndex()) {
                // The deadline is checked before each ask, so a deadline already past means no
                // asks at all.
                if (nowMs() >= deadlineMs) break
                val answer = ask(account, s.rb_uuid, s.promote_tries)
                // This counts every station asked, including the one answered with 401 or a rate
                // limit.
                proposed++
                when (answer) {
                    Ask.STOP -> { stopped = true; break }
                    Ask.LIMITED -> {
                        stopped = true
                        // bounce the untouched rest off the new clock; this run stops here, so
                        // a row it never reached must not look asked
                        for (rest in due.drop(i + 1)) {
                            store.setRbPromote(
                                rest.rb_uuid, rest.promote_state, rest.promote_reason,
                                rest.server_id, rest.server_slug, rest.promote_tries, retryAtMs,
                            )
                        }
                        break
                    }
                    Ask.DONE -> Unit
                }
            }
        }
        val adopted = store.adoptRbStations(account)
        // Pruning runs only when this run adopted at least one station.
        if (adopted > 0) store.pruneRbStations(nowMs())
        return PromoteReport(resolved, proposed, adopted, stopped)
    }

    /** Stations the catalogue already has are marked promoted without asking the server. */
    private fun resolveFromCatalogue(): Int {
        var n = 0
        for (s in store.rbUnresolved()) {
            val hit = catalogue(s.rb_uuid) ?: continue
            // An empty slug is stored as null. Tries are kept and the next time is cleared.
            store.setRbPromote(s.rb_uuid, "PROMOTED", null, hit.id, hit.slug.ifEmpty { null }, s.promote_tries, null)
            n++
        }
        return n
    }

    // an unreachable server counts as an error and backs off like one
    private fun ask(account: AccountId, uuid: String, tries: Long): Ask {
        val now = nowMs()
        // n is this ask's try number, and every outcome except 401 stores it.
        val n = tries + 1L
        val body = JsonObject(mapOf("rbUuid" to JsonPrimitive(uuid))).toString()
        val answer = try {
            sync.exchange(
                SyncRequest(account, "POST", PATH, body, null, true),
            )
        } catch (_: Exception) {
            SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
        } as? SyncAnswer.Http
        if (answer == null) {
            // The backoff is 1, 2, 4, 8 and 16 hours for tries 1 to 5, then 24 hours, then a week
            // from try 30.
            wait(uuid, n, now + errorBackoffMs(n))
            return Ask.DONE
        }
        return when {
            answer.status == 200 -> outcome(uuid, n, answer.body)
            // The row is left untouched, so the next pass asks it again without counting a try.
            answer.status == 401 -> Ask.STOP
            answer.status == 404 -> { refuse(uuid, n, "not_in_directory"); Ask.DONE }
            answer.status == 400 -> { refuse(uuid, n, "bad_rb_uuid"); Ask.DONE }
            answer.status == 429 || answer.status == 503 -> {
                // Only whole seconds are read. A date or a missing header gives 0, so the hour
                // floor applies.
                val secs = answer.retryAfter?.trim()?.toLongOrNull() ?: 0L
                // For example, 120 s waits 1 h, 7200 s waits 2 h, and 200000 s is capped at 26 h.
                retryAtMs = now + maxOf(secs * 1000L, HOUR_MS).coerceAtMost(MAX_WAIT_MS)
                wait(uuid, n, retryAtMs)
                log("promote limited ${answer.status}") // logged once per burst; the pass stops here
                Ask.LIMITED
            }
            else -> { wait(uuid, n, now + errorBackoffMs(n)); Ask.DONE }
        }
    }

    // A body that fails to parse, or that has no "data" object, falls to the error backoff.
    private fun outcome(uuid: String, n: Long, body: String): Ask {
        val now = nowMs()
        val data = try {
            (Json.parseToJsonElement(body) as? JsonObject)?.get("data") as? JsonObject
        } catch (_: Exception) {
            null
        }
        when (data.text("state")) {
            "exists" -> {
                val id = data.text("stationId")
                // "exists" without a station id keeps the current state and is retried after the
                // pending step.
                if (id == null) wait(uuid, n, now + stepMs(n, PENDING_MS))
                else store.setRbPromote(uuid, "PROMOTED", null, id, data.text("slug"), n, null)
            }
            "pending" -> state(uuid, "PENDING", n, now + stepMs(n, PENDING_MS))
            "pending_review" -> state(uuid, "PENDING_REVIEW", n, now + stepMs(n, REVIEW_MS))
            "refused" -> refuse(uuid, n, data.text("reason") ?: "refused")
            else -> wait(uuid, n, now + errorBackoffMs(n))
        }
        return Ask.DONE
    }

    /** A station deleted mid-pass has nothing left to update. */
    private fun state(uuid: String, state: String, n: Long, nextMs: Long) {
        val s = store.rbStation(uuid) ?: return
        store.setRbPromote(uuid, state, null, s.server_id, s.server_slug, n, nextMs)
    }

    private fun wait(uuid: String, n: Long, nextMs: Long) {
        val s = store.rbStation(uuid) ?: return
        store.setRbPromote(uuid, s.promote_state, s.promote_reason, s.server_id, s.server_slug, n, nextMs)
    }

    private fun refuse(uuid: String, n: Long, reason: String) {
        val s = store.rbStation(uuid) ?: return
        store.setRbPromote(uuid, "REFUSED", reason, s.server_id, s.server_slug, n, null)
    }

    /** The base step, or a week once the tries reach [LONG_AFTER]. */
    private fun stepMs(n: Long, base: Long): Long = if (n >= LONG_AFTER) WEEK_MS else base

    /** An hour backing off to a day; a week once the tries reach [LONG_AFTER]. */
    private fun errorBackoffMs(n: Long): Long =
        if (n >= LONG_AFTER) WEEK_MS else (HOUR_MS shl (n - 1).coerceIn(0L, 5L).toInt()).coerceAtMost(DAY_MS)

    // STOP ends the pass without touching the retry clock. LIMITED ends it and moves the unasked
    // rows onto the clock.
    private enum class Ask { DONE, STOP, LIMITED }

    private companion object {
        const val PATH: String = "/api/v2/user/stations/promote"
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 24 * HOUR_MS
        const val WEEK_MS = 7 * DAY_MS
        const val PENDING_MS = 12 * HOUR_MS
        const val REVIEW_MS = DAY_MS
        const val MAX_WAIT_MS = 26 * HOUR_MS
        /**
         * From the 30th try on, every wait is a week.
         */
        const val LONG_AFTER = 30L
    }
}

/**
 * Only non-empty string values count. Numbers, booleans, JSON null and "" read as null.
 */
private fun JsonObject?.text(key: String): String? =
    (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }
