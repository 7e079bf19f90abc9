// Stand-in for the OS keychain behind `Sealer`: AES-GCM with a key this object holds in memory.
// Each envelope is `version | iv | ciphertext+tag`, bound to the record name as associated data.
package com.talsatix.stubs

import com.talsatix.shared.auth.Opened
import com.talsatix.shared.auth.Sealer
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** A [Sealer] whose key lives as long as this object; [forgetKey] plays a keychain wiped by the OS. */
class KeychainSealer : Sealer {
    private var key: SecretKey = newKey()
    private val random = SecureRandom()

    /** Drops the key: every envelope sealed so far opens as [Opened.KeyGone]. */
    fun forgetKey() {
        key = newKey()
    }

    override fun seal(name: String, bytes: ByteArray): ByteArray {
        val iv = ByteArray(Sealer.IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(Sealer.TAG_BYTES * 8, iv))
        cipher.updateAAD(name.toByteArray())
        return byteArrayOf(Sealer.VERSION) + iv + cipher.doFinal(bytes)
    }

    override fun open(name: String, sealed: ByteArray): Opened = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = sealed.copyOfRange(1, 1 + Sealer.IV_BYTES)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(Sealer.TAG_BYTES * 8, iv))
        cipher.updateAAD(name.toByteArray())
        Opened.Data(cipher.doFinal(sealed, 1 + Sealer.IV_BYTES, sealed.size - 1 - Sealer.IV_BYTES))
    } catch (_: AEADBadTagException) {
        Opened.KeyGone
    } catch (_: Exception) {
        Opened.Transient
    }

    private fun newKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
}
