package com.talsatix.shared.web

/**
 * What the mint hands the host: a secret, plus how long it is good for.
 */
class MintedSession(
    val value: String,
    val maxAgeSeconds: Int,
    /** Local epoch millis at which this session expires. */
    val expiresAtMs: Long,
) {
    // The session value is a secret; it never reaches a log.
    override fun toString(): String = "MintedSession(value=redacted, maxAge=$maxAgeSeconds)"
}
