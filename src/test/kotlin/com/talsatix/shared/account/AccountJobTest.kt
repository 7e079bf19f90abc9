/*
 * Signs in against a StubServer and drives the account jobs' request builders and parsers through
 * the core's transport. The test reads the profile and edits it by PATCH, lists devices and
 * revokes them, and writes settings and language, then reads each one back to check what the stub
 * now holds.
 */
package com.talsatix.shared.account

import com.talsatix.shared.AppCore
import com.talsatix.shared.auth.signIn
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.stubs.KeychainSealer
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.SyncState
import com.talsatix.stubs.sync
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AccountJobTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `J30 profile read and edited by PATCH, a device revoked, settings and language saved`() = StubServer().use { stub ->
        AppCore(dir.toFile(), stub.origin, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
            val me = core.signIn(stub)
            // The cast fails the test on any answer that is not HTTP.
            fun send(r: SyncRequest) = core.transport.exchange(r) as SyncAnswer.Http
            val profile = (accountOutcome(send(profileReadRequest(me))) as AccountOutcome.Done).profile!!
            assertEquals("listener", profile.username)

            // A username with a space and "!" is flagged BAD_CHARS and blocks saving.
            val bad = ProfileDraft(profile).with(ProfileField.USERNAME, "no spaces!")
            assertEquals(FieldProblem.BAD_CHARS, bad.problem(ProfileField.USERNAME))
            assertFalse(bad.canSave())
            val draft = ProfileDraft(profile).with(ProfileField.NAME, "New Name")
            assertTrue(draft.canSave())
            assertEquals("New Name", (accountOutcome(send(draft.request(me)!!)) as AccountOutcome.Done).profile!!.name)
            // The stub logged only this single write.
            assertEquals(listOf("PATCH /api/v2/user/profile"), stub.sync.writes)

            // Adds a second device so there is one that is not current.
            stub.sync.devices["dev-9"] = SyncState.Device("dev-9", "Old phone", "android")
            val devices = parseDevices(send(devicesRequest(me)).body)!!
            // The current device is listed first.
            assertEquals(listOf(true, false), devices.devices.map { it.current })
            // Revoking the caller's own device is classified as IsCurrent, not as done.
            assertEquals(RevokeOutcome.IsCurrent, classifyRevoke(send(revokeDeviceRequest(me, devices.devices[0].id))))
            assertEquals(RevokeOutcome.Done, classifyRevoke(send(revokeDeviceRequest(me, "dev-9"))))
            // After revoking the other device, one device remains.
            assertEquals(1, parseDevices(send(devicesRequest(me)).body)!!.devices.size)

            send(settingWriteRequest(me, SETTING_DEFS.first { it.key == "showStats" }, false))
            assertEquals(false, parseSettings(send(settingsRequest(me)).body)!!["showStats"])
            send(languageWriteRequest(me, "de"))
            // The read-back language state holds "de" in both fields.
            assertEquals(LanguageState("de", "de"), parseLanguage(send(languageRequest(me)).body))
        }
    }
}
