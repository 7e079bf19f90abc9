/*
 * Adds two AppCore helpers for tests, then checks the device sign-in flow end to end against a
 * StubServer. signIn begins a session to get a connect URL, lets the stub play the browser to
 * return a code and a state, and completes the session. syncNow waits until a new sync run is
 * recorded. The test covers a wrong state, sealed token storage, sign-out, forgetting the device,
 * and a revoke parked during an outage and flushed later.
 */
package com.talsatix.shared.auth

import com.talsatix.shared.AppCore
import com.talsatix.stubs.KeychainSealer
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.connect
import com.talsatix.stubs.sync
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.RunOutcome
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Signs [this] core in through [stub]'s connect page, as the shell and the browser would. */
internal fun AppCore.signIn(stub: StubServer): AccountId {
    // begin returns a connect URL, and the stub answers it with the code and state that complete
    // needs.
    val (code, state) = stub.connect(session.begin("Box", null)!!)
    return (session.complete(code, state) as SignInResult.SignedIn).account.account
}

/** Brings the app to the foreground and waits for the sync run that follows. */
internal fun AppCore.syncNow(): RunOutcome {
    // Runs are compared by identity, so only a new RunOutcome object ends the wait.
    val before = sync.last
    sync.foreground(true)
    val until = System.currentTimeMillis() + 10_000
    // Polls every 10 ms and fails with "no run" after 10 seconds.
    while (sync.last === before) { check(System.currentTimeMillis() < until) { "no run" }; Thread.sleep(10) }
    return sync.last!!
}

class SignInJobTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `J2 device sign-in with PKCE, check, sign out, forget device, a parked revoke flushed later, a wrong state is dropped`() = StubServer().use { stub ->
        val sealer = KeychainSealer()
        AppCore(dir.toFile(), stub.origin, audio = StubAudioEngine(), sealer = sealer).use { core ->
            val session = core.session
            val (badCode, _) = stub.connect(session.begin("Test box", "de")!!)
            // A state that does not match the one begin issued makes complete return Dropped.
            assertEquals(SignInResult.Dropped, session.complete(badCode, "x".repeat(43)))

            val url = session.begin("Test box", "en")!!
            // The URL carries the PKCE challenge but never the verifier.
            assertTrue(url.startsWith("https://app-host.example/app/connect?challenge=") && "verifier" !in url)
            val (code, state) = stub.connect(url)
            val signedIn = session.complete(code, state) as SignInResult.SignedIn
            assertEquals("user-1", signedIn.account.account.value)
            assertTrue(core.tokens.read() is TokenRead.Present)
            // No file in the account folder holds the token marker in plain text, because tokens
            // go through the sealer.
            assertTrue(dir.resolve("account").toFile().listFiles()!!.none { it.readBytes().decodeToString().contains("odt1_") })
            assertEquals(SessionState.SignedIn(signedIn.account), session.state())
            assertTrue(session.check() is CheckResult.Ok)

            assertEquals(SignOutResult.Done(revokePending = false), session.signOut(confirmedLoss = false))
            assertEquals(SessionState.SignedOut(null), session.state())
            // Signing out revoked the device on the server: no devices are left and one revoke is
            // recorded.
            assertTrue(stub.sync.devices.isEmpty() && stub.sync.revoked.size == 1)

            core.signIn(stub)
            assertTrue(session.forgetDevice() && stub.sync.devices.isEmpty() && core.tokens.read() == TokenRead.None)
            core.signIn(stub)
            // A 503 outage makes the revoke fail, so it is parked and reported as pending.
            stub.sync.outage = 503
            assertEquals(SignOutResult.Done(revokePending = true), session.signOut(confirmedLoss = false))
            stub.sync.outage = null
            session.flushPendingRevoke()
            // The flush sends the parked revoke; the sign-out, the forget and the flush make three
            // revokes in all.
            assertTrue(!session.hasPendingRevoke() && stub.sync.devices.isEmpty() && stub.sync.revoked.size == 3)
        }
    }
}
