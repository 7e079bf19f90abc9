package com.talsatix.shared.store

import app.cash.sqldelight.db.SqlDriver
import com.talsatix.shared.store.db.LibraryQueries
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.db.Outbox
import com.talsatix.shared.sync.OutboxOp
import kotlin.jvm.internal.Ref

public class LocalStore internal constructor(
    driver: SqlDriver,
    private val limits: StoreLimits,
) : AccountData {

    private val db: TalsaTixDatabase = TalsaTixDatabase(driver)

    /* Listens held in memory until they are written; only the newest 64 are kept. */
    private val listenHolds = ArrayList<HeldListen>()

    /* Number of stored rows in [list] that the device has and [account] is missing. */
    private fun countMissing(
        q: LibraryQueries,
        account: AccountId,
        list: LibraryList,
    ): Int = q.selectMissing(AccountId.DEVICE.value, list.name, account.value).executeAsList().size

    /* Item keys of the outbox entries queued for [op]. */
    private fun pendingKeys(
        all: List<Outbox>,
        op: OutboxOp,
    ): HashSet<String> = all.filter { it.op == op.name }.mapTo(HashSet()) { it.item_key }

    /* Replaces any hold for the same listen and account, then trims the oldest holds past 64. */
    private fun holdListen(
        account: AccountId,
        stationId: String,
        listenId: String,
        startedAtMs: Long,
        seconds: Long,
        stamp: Long,
    ) {
        // Removing first keeps at most one hold per listen id and account.
        listenHolds.removeAll { it.clientId == listenId && it.account == account }
        listenHolds.add(HeldListen(account, stationId, listenId, startedAtMs, seconds, stamp))
        // Holds are appended, so index 0 is the oldest. Adding a 65th hold drops the first one.
        while (listenHolds.size > 64) {
            listenHolds.removeAt(0)
        }
    }

    /* Drops every in-memory hold that belongs to [account]. */
    private fun dropAccountHolds(
        keys: MutableCollection<HoldKey>,
        account: AccountId,
    ) {
        keys.removeAll { it.account == account }
        listenHolds.removeAll { it.account == account }
    }

    /*
     * Runs [body] in a transaction and records a failure thrown by the body itself,
     * so it can be told apart from a failure of the transaction.
     */
    private fun runInTransaction(
        body: () -> Unit,
        bodyFailure: Ref.ObjectRef<Throwable?>,
    ) {
        db.transaction {
            try {
                body()
            } catch (t: Throwable) {
                bodyFailure.element = t
                // Rethrowing lets the transaction roll back. Swallowing the failure here would
                // commit whatever the body had already written.
                throw t
            }
        }
    }

    /* Deletes the oldest cached screens, 50 at a time, until about 4 MiB have been freed. */
    private fun evictForSpace() {
        db.transaction {
            var freed = 0L
            while (freed < 4_194_304L) {
                val rows = db.screenResponseQueries.oldestScreens(AccountId.DEVICE.value, 50L).executeAsList()
                // No rows left means nothing more can be freed, so stop rather than loop forever.
                if (rows.isEmpty()) break
                for (r in rows) {
                    // The target is checked before each delete, so the last row removed may push
                    // the freed total past 4,194,304 bytes (4 × 1024 × 1024).
                    if (freed >= 4_194_304L) break
                    db.screenResponseQueries.deleteScreen(r.account_id, r.screen, r.locale)
                    freed += r.byte_size
                }
            }
        }
    }

    /* Deletes the oldest cached screens until their total size fits the configured limit. */
    private fun enforceScreenLimit() {
        db.transaction {
            var sum = db.screenResponseQueries.sumScreenBytes().executeAsOne()
            while (sum > limits.screenBytes) {
                val rows = db.screenResponseQueries.oldestScreens(AccountId.DEVICE.value, 50L).executeAsList()
                // An empty batch ends the loop even if the sum is still above the limit.
                if (rows.isEmpty()) break
                for (r in rows) {
                    if (sum <= limits.screenBytes) break
                    db.screenResponseQueries.deleteScreen(r.account_id, r.screen, r.locale)
                    // The running sum is reduced locally instead of being queried again after each
                    // delete.
                    sum -= r.byte_size
                }
            }
        }
    }

    public companion object

    private class HeldListen(
        val account: AccountId,
        val stationId: String,
        val clientId: String,
        val startedAtMs: Long,
        val listenSeconds: Long,
        val stampMs: Long,
    )

    private class HeldPosition(
        val account: AccountId,
        val input: PositionInput,
        val stampMs: Long,
    )

    /**
     * As a data class, keys with equal fields compare equal inside collections.
     */
    private data class HoldKey(
        val account: AccountId,
        val kind: RecordKind,
        val id: String,
    )
}
