package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * [DeviceTokens] and [Credentials] over small files in [dir].
 *
 * The device token, a pending revocation and a sign-in flow are each sealed by [sealer]
 * (a version byte, an IV, then the ciphertext with its tag); the account metadata is
 * plain JSON. Every file is replaced by an atomic rename. A record that is malformed or
 * whose key is reported gone is deleted and reads as empty; a failure that may pass
 * reads as unavailable and leaves the record in place.
 */
class SealedDeviceTokens(
    private val dir: File,
    private val sealer: Sealer,
) : DeviceTokens, Credentials {
    /**
     * The three outcomes of opening a record. Only Empty allows concluding that nothing is stored;
     * Unavailable keeps the record and claims nothing.
     */
    private sealed interface Slot {
        class Value(
            val bytes: ByteArray,
        ) : Slot

        /** Nothing usable stored here ([TokenRead.None]). */
        data object Empty : Slot

        /** Whether anything usable is stored here is unknown this attempt ([TokenRead.Unavailable]). */
        data object Unavailable : Slot
    }

    /**
     * Every public method is synchronized on this instance, so each read-compare-delete sequence
     * below runs as one step within the process.
     */
    @Synchronized
    override fun read(): TokenRead =
        when (val s = readSlot(TOKEN)) {
            is Slot.Value ->
                parse(s.bytes) {
                    // A token string that fails to parse throws IOException, so parse returns null
                    // and the record is treated as malformed.
                    TokenRead.Present(
                        AccountId(it.readUTF()),
                        DeviceToken.parse(it.readUTF()) ?: throw IOException("malformed"),
                    )
                }
                    ?: run {
                        // The record opened but its payload did not parse, so it is deleted and
                        // reads as empty.
                        delete(TOKEN)
                        TokenRead.None
                    }

            Slot.Empty -> TokenRead.None

            // This is kept apart from None so that a failed read is never taken for a sign-out.
            Slot.Unavailable -> TokenRead.Unavailable
        }

    @Synchronized
    override fun save(
        account: AccountId,
        token: DeviceToken,
    ) = writeSealed(TOKEN) {
        it.writeUTF(account.value)
        it.writeUTF(token.reveal())
    }

    @Synchronized
    override fun clearIfCurrent(sent: DeviceToken): Boolean {
        val now = read()
        // The stored token is deleted only if it is the one that was sent, so a token saved since
        // then survives. An unavailable read deletes nothing and returns false.
        if (now is TokenRead.Present && now.token.reveal() == sent.reveal()) {
            delete(TOKEN)
            return true
        }
        return false
    }

    @Synchronized
    override fun clear() = delete(TOKEN)

    @Synchronized
    override fun tokenFor(account: AccountId): DeviceToken? {
        val now = read()
        return if (now is TokenRead.Present && now.account == account) now.token else null
    }

    @Synchronized
    override fun revoked(
        account: AccountId,
        sent: DeviceToken,
    ) {
        val now = read()
        // A token stored for a different account is left alone.
        if (now is TokenRead.Present && now.account == account) clearIfCurrent(sent)
    }

    @Synchronized
    override fun account(): SignedInAccount? =
        try {
            val file = File(dir, ACCOUNT)
            if (!file.isFile) null else file.readText(Charsets.UTF_8)
        } catch (_: IOException) {
            // An unreadable record reads as no account.
            null
        }?.let { AccountJson.read(it) }
            ?.let {
                // A missing account, deviceId or deviceName makes the whole record read as no
                // account; the other fields may be null.
                SignedInAccount(
                    account = AccountId(it["account"] ?: return null),
                    username = it["username"],
                    displayName = it["displayName"],
                    deviceId = it["deviceId"] ?: return null,
                    deviceName = it["deviceName"] ?: return null,
                    image = it["image"],
                )
            }

    @Synchronized
    override fun saveAccount(account: SignedInAccount) {
        val bytes =
            AccountJson
                .write(
                    linkedMapOf(
                        "account" to account.account.value,
                        "username" to account.username,
                        "displayName" to account.displayName,
                        "deviceId" to account.deviceId,
                        "deviceName" to account.deviceName,
                        "image" to account.image,
                    ),
                ).toByteArray(Charsets.UTF_8)
        writeAtomic(ACCOUNT, bytes)
    }

    @Synchronized
    override fun pendingRevoke(): PendingRevoke? {
        // Empty and Unavailable both return null here. An unavailable record is still left on
        // disk.
        val bytes = (readSlot(PENDING) as? Slot.Value)?.bytes ?: return null
        val r =
            parse(bytes) {
                // The field order must match putPendingRevoke: account, token, then sinceMs.
                PendingRevoke(AccountId(it.readUTF()), DeviceToken.parse(it.readUTF()) ?: throw IOException("malformed"), it.readLong())
            }
        if (r == null) delete(PENDING)
        return r
    }

    @Synchronized
    override fun putPendingRevoke(pending: PendingRevoke) =
        writeSealed(PENDING) {
            it.writeUTF(pending.account.value)
            it.writeUTF(pending.token.reveal())
            it.writeLong(pending.sinceMs)
        }

    @Synchronized
    override fun dropPendingRevoke() = delete(PENDING)

    @Synchronized
    override fun flow(): PendingFlow? {
        val bytes = (readSlot(FLOW) as? Slot.Value)?.bytes ?: return null
        val r =
            parse(bytes) {
                // The field order must match putFlow: verifier, state, then createdAtMs.
                PendingFlow(it.readUTF(), it.readUTF(), it.readLong())
            }
        if (r == null) delete(FLOW)
        return r
    }

    @Synchronized
    override fun putFlow(flow: PendingFlow) =
        writeSealed(FLOW) {
            it.writeUTF(flow.verifier)
            it.writeUTF(flow.state)
            it.writeLong(flow.createdAtMs)
        }

    @Synchronized
    override fun dropFlow() = delete(FLOW)

    /**
     * Open [name]: [Slot.Empty] when there is no file, when the record is shorter than its envelope or
     * carries another version (the record is then deleted), or when the sealer reports its key gone (the
     * record is deleted too); [Slot.Unavailable] when the file cannot be read or the sealer fails
     * transiently, leaving the record in place; [Slot.Value] when it opens.
     */
    private fun readSlot(name: String): Slot {
        val file = File(dir, name)
        val bytes =
            try {
                if (!file.isFile) return Slot.Empty
                file.readBytes()
            } catch (_: IOException) {
                // Transient: presence is unknowable, never conclude "nothing here".
                return Slot.Unavailable
            }
        // MIN_BYTES is 1 + 12 + 16 = 29. A shorter file or one with another version byte is
        // deleted before the sealer sees it.
        if (bytes.size < Sealer.MIN_BYTES || bytes[0] != Sealer.VERSION) {
            delete(name)
            return Slot.Empty
        }
        // The record name is the sealer's binding, so a record must be opened under the same name
        // it was sealed with.
        return when (val opened = sealer.open(name, bytes)) {
            is Opened.Data -> Slot.Value(opened.bytes)
            Opened.KeyGone -> {
                delete(name)
                Slot.Empty
            }
            Opened.Transient -> Slot.Unavailable
        }
    }

    private fun <T> parse(
        bytes: ByteArray,
        block: (DataInputStream) -> T,
    ): T? =
        try {
            // A truncated payload raises EOFException and bad modified UTF-8 raises
            // UTFDataFormatException. Both are IOExceptions, so both yield null.
            DataInputStream(ByteArrayInputStream(bytes)).use(block)
        } catch (_: IOException) {
            null
        }

    private fun writeSealed(
        name: String,
        block: (DataOutputStream) -> Unit,
    ) {
        // use closes the DataOutputStream, flushing it before the bytes are taken.
        val plain = ByteArrayOutputStream().also { DataOutputStream(it).use(block) }.toByteArray()
        writeAtomic(name, sealer.seal(name, plain))
    }

    /** Write [bytes] to [name]'s file atomically: durable temp, then rename. */
    private fun writeAtomic(
        name: String,
        bytes: ByteArray,
    ) {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create the store directory")
        val tmp = File(dir, "$name.tmp")
        FileOutputStream(tmp).use {
            it.write(bytes)
            // The data is synced before the rename, so after a crash the renamed file holds the
            // full bytes.
            it.fd.sync()
        }
        try {
            // Readers see either the old file or the new one, never a partial write. If atomic
            // moves are unsupported, the temp file is removed and an IOException is thrown.
            Files.move(tmp.toPath(), File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: IOException) {
            tmp.delete()
            throw IOException("cannot replace $name")
        }
    }

    private fun delete(name: String) {
        // The result of delete is ignored; a missing file is a no-op.
        File(dir, name).delete()
    }

    private companion object {
        const val TOKEN = "device-token.bin"
        const val PENDING = "revoke-pending.bin"
        const val FLOW = "signin-flow.bin"

        /** Stored in plaintext, unlike the sealed slots. */
        const val ACCOUNT = "account.json"
    }
}
