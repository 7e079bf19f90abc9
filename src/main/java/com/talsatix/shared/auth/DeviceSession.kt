package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountData
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.isJson

/**
 * Signs the device in and out, checks it against the host and keeps the
 * session state the screen renders.
 */
class DeviceSession(
    /** Account traffic: verify, exchange, the revocation tell. */
    private val transport: SyncTransport,
    /** Used only to send parked revocations. */
    private val revokeTransport: SyncTransport,
    private val tokens: DeviceTokens,
    private val data: AccountData,
    private val clock: StoreClock,
    private val random: (Int) -> ByteArray,
) {
    /**
     * The trailing L makes the last multiply a Long: 2,592,000 * 1000 = 2,592,000,000 ms, which is
     * more than an Int can hold.
     */
    companion object {
        /** How long a parked revocation stays sendable: 30 days. */
        const val PENDING_LIFE_MS: Long = 30 * 24 * 60 * 60 * 1000L
    }

    /**
     * Kept only in memory, so after a restart a signed-out screen shows no REVOKED reason. Set by
     * check() and cleared by a new sign-in or sign-out.
     */
    private var revokedInMemory: Boolean = false
    /**
     * An exchange waiting for confirmOtherAccount, either for a loss confirmation or after a busy
     * refusal. Sign-in, decline, sign-out and forget clear it.
     */
    private var held: Exchanged? = null

    // ── What can be shown ────────────────────────────────────────────────────

    fun state(): SessionState = when (val read = tokens.read()) {
        is TokenRead.Present -> tokens.account()?.let { SessionState.SignedIn(it) } ?: SessionState.Unavailable
        // REVOKED shows only when this instance itself saw the revocation in check().
        TokenRead.None -> SessionState.SignedOut(
            if (revokedInMemory) SignedOutReason.REVOKED else null,
        )
        TokenRead.Unavailable -> SessionState.Unavailable
    }

    // ── Opening sign-in ──────────────────────────────────────────────────────

    /**
     * Stash the flow, return the URL - or null when no flow could be started.
     */
    fun begin(deviceName: String, locale: String?): String? {
        // The flow is stored before the URL is returned, so the callback can find it. A null from
        // begin stores nothing.
        val pending = SignInFlow.begin(random, clock.wallMs()) ?: return null
        tokens.putFlow(pending)
        return SignInFlow.connectUrl(pending, SignInFlow.deviceName(deviceName), locale)
    }

    /**
     * The same flow, handed back over a loopback port.  The port is validated
     * here; one that is not a valid loopback port yields null.
     */
    fun beginDesktop(deviceName: String, locale: String?, port: Int): String? {
        // The port is checked before any flow is made, so a bad port leaves the stored flow as it
        // was.
        if (!SignInFlow.loopbackPort(port)) return null
        val pending = SignInFlow.begin(random, clock.wallMs()) ?: return null
        tokens.putFlow(pending)
        return SignInFlow.desktopConnectUrl(pending, SignInFlow.desktopDeviceName(deviceName), locale, port)
    }

    /**
     * The same flow with the iOS connect URL.  The name is carried raw.
     */
    fun beginIos(deviceName: String, locale: String?): String? {
        val pending = SignInFlow.begin(random, clock.wallMs()) ?: return null
        tokens.putFlow(pending)
        return SignInFlow.iosConnectUrl(pending, deviceName, locale)
    }

    /**
     * False when no flow is stored or the stored one has expired; an expired
     * flow is dropped.
     */
    fun flowPending(): Boolean {
        val pending = tokens.flow() ?: return false
        // Expiry is measured on the wall clock, the same clock begin stamped.
        if (SignInFlow.expired(pending, clock.wallMs())) {
            tokens.dropFlow()
            return false
        }
        return true
    }

    /** The quiet cancel: the flow and its verifier go, nothing else does. */
    fun cancel() {
        tokens.dropFlow()
    }

    // ── Completing it from the callback ──────────────────────────────────────

    /**
     * The whole bridge.  Every gate on the callback lives in
     * [SignInFlow.acceptLink]; a link that fails any of them yields the quiet
     * [SignInResult.Dropped].
     */
    fun complete(code: String?, state: String?): SignInResult {
        // An expired flow is removed first, so acceptLink sees no flow and the result is Dropped
        // rather than a late exchange.
        tokens.flow()?.let { if (SignInFlow.expired(it, clock.wallMs())) tokens.dropFlow() }
        val accepted = SignInFlow.acceptLink(tokens.flow(), code, state, clock.wallMs())
            ?: return SignInResult.Dropped // discarded: wrong state, no flow, or expired
        // acceptLink does not return the verifier, so it is read from the stored flow again.
        val verifier = tokens.flow()?.verifier ?: return SignInResult.Dropped

        // Send any parked revocation before the exchange.
        flushPendingRevoke()

        // A transport failure keeps the flow, so the same callback can be retried.
        val answer = try {
            transport.exchange(
                SyncRequest(
                    AccountId.DEVICE,
                    "POST",
                    "/api/v2/auth/device/exchange",
                    DeviceWire.exchangeBody(accepted, verifier),
                    null,
                    false,
                ),
            )
        } catch (_: Exception) {
            return unavailable()
        }
        // Any answer that is not HTTP counts as unavailable, and the flow stays.
        if (answer !is SyncAnswer.Http) return unavailable()

        return when {
            // Only a 201 with a JSON body is taken. A body that fails to decode still keeps the
            // flow.
            answer.status == 201 && isJson(answer.contentType) -> {
                val exchanged = DeviceWire.decodeExchanged(answer.body)
                    ?: return unavailable()
                // The verifier is spent whatever we do with the answer.
                tokens.dropFlow()
                // This can return NeedsConfirm or Busy. The flow is already gone by then, and the
                // exchange survives only in held.
                apply(exchanged, confirmedLoss = false)
            }
            // Our own envelope was invalid: the flow is dropped and a fresh
            // attempt is offered.
            answer.status == 400 && DeviceWire.errorCode(answer) != null -> {
                // With the flow gone, a repeat of this callback yields Dropped, hence not
                // retryable.
                tokens.dropFlow()
                SignInResult.Failed("auth:appConnect.tryAgain", keepFlow = false)
            }
            // The flow is kept here, so after a device is freed the same link can be tried again.
            answer.status == 409 && DeviceWire.errorCode(answer) == "DEVICE_LIMIT" ->
                SignInResult.Failed("auth:appConnect.limitTitle", "auth:appConnect.limitMessage", keepFlow = true)
            // Rate limited: retry later.
            answer.status == 429 -> SignInResult.Failed("auth:signIn.rateLimited", keepFlow = true)
            else -> unavailable()
        }
    }

    /**
     * Every path through this helper leaves the stored flow in place.
     */
    private fun unavailable(): SignInResult.Failed =
        SignInResult.Failed("auth:signIn.unavailable", keepFlow = true)

    /**
     * Switches to the exchanged account.  While another account is stored, the
     * exchange is held back when that account has unsent changes not yet
     * confirmed for loss, or when its removal is refused.
     */
    private fun apply(exchanged: Exchanged, confirmedLoss: Boolean): SignInResult {
        // A repeat sign-in to the same account skips the unsent check and keeps its data. Only the
        // token and record are replaced.
        val incoming = AccountId(exchanged.user.id)
        val previous = tokens.account()
        if (previous != null && previous.account != incoming) {
            val pending = data.unsentCount(previous.account)
            // confirmedLoss is true only when the call comes from confirmOtherAccount(accept =
            // true).
            if (pending > 0 && !confirmedLoss) {
                held = exchanged
                return SignInResult.NeedsConfirm(previous, pending)
            }
            // Removal runs before the new token is saved, so a refusal leaves the old account's
            // token and record stored.
            if (data.deleteAccount(previous.account) == WriteResult.REFUSED_BUSY) {
                held = exchanged
                return SignInResult.Busy
            }
        }
        held = null
        // The token is written before the record. Between the two writes, state() reads Present
        // with no record as Unavailable.
        tokens.save(incoming, exchanged.token)
        val record = SignedInAccount(
            account = incoming,
            username = exchanged.user.username,
            displayName = exchanged.user.displayName,
            deviceId = exchanged.device.id,
            deviceName = exchanged.device.name,
            image = exchanged.user.image,
        )
        tokens.saveAccount(record)
        // Clears the flag so a later sign-out does not report REVOKED for this new session.
        revokedInMemory = false
        return SignInResult.SignedIn(record)
    }

    // ── Switching accounts ───────────────────────────────────────────────────

    /**
     * The choice over an exchange already made and held back.  Accepted, the
     * held exchange is applied and the old account's data goes.  Declined, the
     * new account's token is parked for revocation and sent right away.
     */
    fun confirmOtherAccount(accept: Boolean): SignInResult {
        // Returns Dropped when nothing is held: never held, already applied, or already declined.
        val exchanged = held ?: return SignInResult.Dropped
        if (accept) return apply(exchanged, confirmedLoss = true)
        held = null
        tokens.putPendingRevoke(
            PendingRevoke(
                account = AccountId(exchanged.user.id),
                token = exchanged.token,
                sinceMs = clock.wallMs(),
            ),
        )
        // Sent at once. If this fails, the revocation stays parked for the next sign-in or flush.
        flushPendingRevoke()
        return SignInResult.Declined
    }

    // ── Proving, ignoring and telling ────────────────────────────────────────

    /**
     * The verification beat: refreshes the stored account on success, reports
     * a revocation or an account notice, and stays silent otherwise.
     */
    fun check(): CheckResult {
        val token = (tokens.read() as? TokenRead.Present) ?: return CheckResult.Silent
        val answer = try {
            transport.exchange(
                SyncRequest(
                    token.account,
                    "GET",
                    "/api/v2/auth/device/current",
                    null,
                    null,
                    true,
                ),
            )
        } catch (_: Exception) {
            return CheckResult.Silent
        }
        if (answer !is SyncAnswer.Http) return CheckResult.Silent

        // Revocation is tested before the status code. The flag is set even when a newer token
        // survived the clear.
        if (DeviceWire.isRevoked(answer)) {
            // Compare-to-clear: a newer sign-in's token survives an older proof.
            tokens.clearIfCurrent(token.token)
            revokedInMemory = true
            return CheckResult.Revoked
        }
        if (answer.status == 200 && isJson(answer.contentType)) {
            val here = DeviceWire.decodeDeviceAnswer(answer.body) ?: return CheckResult.Silent
            // A different identity is no proof of this device: stay silent.
            if (here.user.id != token.account.value) return CheckResult.Silent
            val updated = SignedInAccount(
                account = token.account,
                username = here.user.username,
                displayName = here.user.displayName,
                deviceId = here.device.id,
                deviceName = here.device.name,
                image = here.user.image,
            )
            tokens.saveAccount(updated)
            return CheckResult.Ok(updated)
        }
        // Any other 403 code stays silent.
        if (answer.status == 403) {
            when (DeviceWire.errorCode(answer)) {
                "ACCOUNT_INACTIVE" -> return CheckResult.Notice("mobile:account.inactive")
                "ACCOUNT_SUSPENDED" -> return CheckResult.Notice("mobile:account.suspended")
                // Only an app update can fix the token's scope.
                "DEVICE_TOKEN_SCOPE" -> return CheckResult.Notice("mobile:app.updateNeeded")
            }
        }
        return CheckResult.Silent
    }

    /**
     * Tell the host, then remove the account locally.  A tell that did not go
     * through is parked; the next sign-in flushes it.
     */
    fun signOut(confirmedLoss: Boolean): SignOutResult {
        when (val read = tokens.read()) {
            is TokenRead.Present -> {
                // Checked before any network call, so an unconfirmed sign-out sends nothing.
                val pending = data.unsentCount(read.account)
                // Unsent changes need confirmation before they are lost.
                if (pending > 0 && !confirmedLoss) return SignOutResult.NeedsConfirm(pending)

                val told = try {
                    val answer = transport.exchange(
                        SyncRequest(
                            read.account,
                            "DELETE",
                            "/api/v2/auth/device/current",
                            null,
                            null,
                            true,
                        ),
                    )
                    // An answer saying the token is already revoked counts as told, the same as
                    // 204.
                    answer is SyncAnswer.Http && (answer.status == 204 || DeviceWire.isRevoked(answer))
                } catch (_: Exception) {
                    false
                }
                // A refused removal keeps the local token and record for now.
                if (data.deleteAccount(read.account) == WriteResult.REFUSED_BUSY) return SignOutResult.Busy
                // This point is reached only after local removal succeeded. The signed-out token
                // is parked so a later flush can still revoke it.
                if (!told) {
                    tokens.putPendingRevoke(
                        PendingRevoke(read.account, read.token, clock.wallMs()),
                    )
                }
                // Clearing runs after parking, and the parked revocation outlives it. The None
                // branch reads it back.
                tokens.clear()
                held = null
                revokedInMemory = false
                // revokePending is true exactly when a revocation was parked.
                return SignOutResult.Done(revokePending = !told)
            }
            TokenRead.None -> {
                // Already signed out; report whether a revocation is still parked.
                return SignOutResult.Done(revokePending = tokens.pendingRevoke() != null)
            }
            TokenRead.Unavailable -> return SignOutResult.Unavailable
        }
    }

    /**
     * Forget-device: tell, and clear whatever the answer.  True only when the
     * host confirmed.
     */
    fun forgetDevice(): Boolean {
        // Unlike signOut, this skips the unsent check and account data removal, and parks nothing
        // on failure.
        val token = (tokens.read() as? TokenRead.Present) ?: return false
        val told = try {
            val answer = transport.exchange(
                SyncRequest(
                    token.account,
                    "DELETE",
                    "/api/v2/auth/device/current",
                    null,
                    null,
                    true,
                ),
            )
            answer is SyncAnswer.Http && (answer.status == 204 || DeviceWire.isRevoked(answer))
        } catch (_: Exception) {
            false
        }
        // Cleared whatever the answer, so an untold host keeps a live token.
        tokens.clear()
        held = null
        return told
    }

    /** Whether a revocation is still waiting to be sent. */
    fun hasPendingRevoke(): Boolean = tokens.pendingRevoke() != null

    /**
     * Sends a parked revocation on [revokeTransport].  One whose
     * [PendingRevoke.sinceMs] lies in the future or more than [PENDING_LIFE_MS]
     * back is dropped unsent.
     */
    fun flushPendingRevoke() {
        val pending = tokens.pendingRevoke() ?: return
        // Example: sinceMs 31 days back gives an age of 2,678,400,000, past the limit, so the
        // revocation is dropped. A sinceMs in the future gives a negative age and is dropped too.
        val age = clock.wallMs() - pending.sinceMs
        if (age !in 0..PENDING_LIFE_MS) {
            tokens.dropPendingRevoke()
            return
        }
        val answer = try {
            revokeTransport.exchange(
                SyncRequest(
                    pending.account,
                    "DELETE",
                    "/api/v2/auth/device/current",
                    null,
                    null,
                    true,
                ),
            )
        } catch (_: Exception) {
            return // stays parked; the 30-day rule still bounds it
        }
        // Already revoked counts as done.
        if (answer is SyncAnswer.Http && (answer.status == 204 || DeviceWire.isRevoked(answer))) {
            // Any other answer, such as a 500, leaves the revocation parked.
            tokens.dropPendingRevoke()
        }
    }
}
