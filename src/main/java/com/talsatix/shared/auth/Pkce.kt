package com.talsatix.shared.auth

import kotlin.io.encoding.Base64

/**
 * PKCE primitives (RFC 7636), S256 only.
 *
 * base64url WITHOUT padding means base64 with `+`→`-` and `/`→`_` and the `=` padding dropped.
 * A 32-byte value yields a 43-character string.
 */
object Pkce {
    /** Encodes [bytes] as unpadded base64url. */
    fun base64Url(bytes: ByteArray): String = base64Url.encode(bytes)

    /**
     * [RANDOM_BYTES] bytes from the given entropy source, returned base64url-encoded, or null if
     * the source returns a different number of bytes.
     */
    fun randomValue(random: (Int) -> ByteArray?): String? {
        // The requested count is checked against what comes back, so a short or long read yields
        // null instead of an oddly sized value.
        val bytes = random(RANDOM_BYTES) ?: return null
        return if (bytes.size == RANDOM_BYTES) base64Url(bytes) else null
    }

    /** The S256 challenge for [verifier]: `base64url(SHA-256(verifier))`. */
    fun challenge(verifier: String): String = base64Url(sha256(verifier.encodeToByteArray()))

    /**
     * With padding absent, 32 bytes (256 bits) encode to ceil(256 / 6) = 43 characters with no
     * trailing '='.
     */
    private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    /** The random value's length in bytes; 32 bytes encode to 43 characters. */
    const val RANDOM_BYTES = 32
}
