package com.talsatix.shared.web

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Backoff
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.isJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Builds the app web session mint request and reads its answer.
 * This object sends nothing itself; it names the request and reads the answer.
 */
object AppWebWire {

    /** The mint path. */
    const val MINT_PATH = "/api/v2/auth/device/web-session"

    /** The cookie name, prefix and all. */
    const val COOKIE_NAME = "__Host-oc-appweb"

    /** The kill-switch error code. */
    const val DISABLED = "APP_WEB_DISABLED"

    /** The lifetime ceiling in seconds. A server that claims more is refused. */
    const val MAX_AGE_SECONDS: Int = 3600

    /** The accepted session value grammar. */
    private val valueFormat = Regex("^oaw1_[A-Za-z0-9_-]{43}$")

    /** The leading MAJOR.MINOR.PATCH of a version name (`1.30.0-beta` → `1.30.0`). */
    private val numeric = Regex("^\\d+\\.\\d+\\.\\d+")

    /** The photos tag carried in the user agent suffix. */
    const val PHOTOS_MARKER = "OndaCastPhotos/1"

    /** The mint request, sent authenticated. */
    fun mintRequest(account: AccountId): SyncRequest = SyncRequest(
        account = account,
        method = "POST",
        path = MINT_PATH,
        null,
        null,
        authenticated = true,
    )

    /**
     * The suffix for the WebView's user agent: the app version (or `0.0.0`) and the photos marker.
     */
    fun userAgentSuffix(versionName: String?): String {
        // For example, " 1.30.0-beta " gives "1.30.0", while "1.30", a blank name or null gives
        // "0.0.0".
        val version = versionName?.trim()?.let { numeric.find(it)?.value } ?: "0.0.0"
        // The leading space lets the suffix be appended straight onto the existing user agent.
        return " TalsaTixApp/$version $PHOTOS_MARKER"
    }

    /**
     * The literal `Set-Cookie` text for a minted session.
     *
     * Max-Age is clamped to the ceiling, so the cookie never outlives the session's own expiry.
     */
    fun cookieText(session: MintedSession): String {
        // decode already bounds the age, so this clamp matters only for sessions built elsewhere.
        // A zero or negative age becomes 1, so the cookie is never an immediate delete.
        val age = session.maxAgeSeconds.coerceIn(1, MAX_AGE_SECONDS)
        return "$COOKIE_NAME=${session.value}; " +
            "Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=$age"
    }

    /** The cookie clear: same name, same path, Max-Age zero. */
    fun deleteText(): String =
        "$COOKIE_NAME=; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=0"

    /** The attribute names of a [cookieText], joined by commas. */
    fun cookieAttributes(text: String): String =
        text.split(';').drop(1).joinToString(",") { it.trim().substringBefore('=') }

    /**
     * Reads the mint answer. [nowMs] is the clock the expiry is measured against.
     */
    fun readMint(answer: SyncAnswer, nowMs: Long): Mint = when (answer) {
        is SyncAnswer.Http -> when {
            // A 201 that is not the minted shape is refused rather than planted.
            answer.status == 201 ->
                decode(answer, nowMs)?.let { Mint.Ok(it) } ?: Mint.Failed

            // Trusted only when the JSON envelope carries the kill-switch code.
            answer.status == 403 && errorCode(answer) == DISABLED -> Mint.Disabled

            answer.status == 401 -> Mint.Revoked

            answer.status == 429 -> Mint.RateLimited(Backoff.parseRetryAfter(answer.retryAfter))
            else -> Mint.Failed
        }

        else -> Mint.Failed
    }

    /** Everything [readMint] has to say about one answer. */
    sealed interface Mint {
        /** A session the host may plant, with a lifetime within the ceiling. */
        data class Ok(val session: MintedSession) : Mint

        /** The kill-switch is off. */
        data object Disabled : Mint

        /** 401: the device handle was refused. */
        data object Revoked : Mint

        data class RateLimited(val retryAfterSeconds: Long?) : Mint

        /** Any other answer, including a success in an unexpected shape. */
        data object Failed : Mint
    }

    /** The minted session in the answer body, or null when the body is not the expected shape. */
    private fun decode(answer: SyncAnswer.Http, nowMs: Long): MintedSession? {
        // The content type is checked before parsing, so a JSON-looking body under any other type
        // is refused.
        if (!isJson(answer.contentType)) return null
        val data = root(answer.body)?.get("data") as? JsonObject ?: return null
        // The name must match exactly, so a session is only ever planted under COOKIE_NAME.
        if (text(data, "name") != COOKIE_NAME) return null
        val value = text(data, "value") ?: return null
        if (!valueFormat.matches(value)) return null
        val maxAge = (data["maxAge"] as? JsonPrimitive)?.intOrNull ?: return null
        // Out-of-range lifetimes refuse the whole answer, so every Mint.Ok carries a maxAge within
        // 1..MAX_AGE_SECONDS.
        if (maxAge !in 1..MAX_AGE_SECONDS) return null
        // The 1000L keeps the multiply in Long. For example, maxAge 3600 at nowMs 1_000_000 gives
        // expiresAtMs 4_600_000.
        return MintedSession(value, maxAge, nowMs + maxAge * 1000L)
    }

    private fun errorCode(answer: SyncAnswer.Http): String? {
        if (!isJson(answer.contentType)) return null
        return text(root(answer.body) ?: return null, "error")
    }

    private fun root(body: String): JsonObject? =
        try {
            Json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            // A malformed body yields null instead of throwing, so readMint ends in Mint.Failed.
            null
        }

    /**
     * A number, boolean or null under the key reads as null, not as its text.
     */
    private fun text(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
