/*
 * Mints a web session through the real transport against StubServer. readMint turns the answer,
 * taken at a given now, into a session with an absolute expiry, and cookieText renders that
 * session as cookie text. When the stub's kill switch is on, the same request reads as Disabled.
 */
package com.talsatix.shared.web

import com.talsatix.shared.AppCore
import com.talsatix.shared.auth.signIn
import com.talsatix.stubs.KeychainSealer
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.sync
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WebSessionJobTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `J31 web session minted into cookie text, the kill switch read as Disabled`() = StubServer().use { stub ->
        AppCore(dir.toFile(), stub.origin, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
            val me = core.signIn(stub)
            // now is passed as 1000 ms, so the expiry comes out relative to it.
            val mint = AppWebWire.readMint(core.transport.exchange(AppWebWire.mintRequest(me)), 1_000L) as AppWebWire.Mint.Ok
            // 1000 + 3600000: the session lasts one hour from the given now, matching
            // Max-Age=3600.
            assertEquals(3_601_000L, mint.session.expiresAtMs)
            val cookie = AppWebWire.cookieText(mint.session)
            assertTrue(cookie.startsWith("__Host-oc-appweb=oaw1_") && cookie.endsWith("Max-Age=3600"))
            // cookieAttributes lists the attribute names in order, without their values.
            assertEquals("Path,Secure,HttpOnly,SameSite,Max-Age", AppWebWire.cookieAttributes(cookie))

            stub.sync.webDisabled = true
            assertEquals(AppWebWire.Mint.Disabled, AppWebWire.readMint(core.transport.exchange(AppWebWire.mintRequest(me)), 1_000L))
        }
    }
}
