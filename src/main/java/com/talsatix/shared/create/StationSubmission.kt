package com.talsatix.shared.create

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Length bounds of the station submission fields. */
internal const val SUBMIT_MAX_NAME = 200
internal const val SUBMIT_MAX_URL = 2048
internal const val SUBMIT_MAX_GENRE = 200
internal const val SUBMIT_MAX_FREQUENCY = 60
internal const val SUBMIT_MAX_LANGUAGE = 60
internal const val SUBMIT_MAX_DESCRIPTION = 2000
internal const val SUBMIT_MAX_PLACE = 120
internal const val SUBMIT_MAX_PERSON = 120
internal const val SUBMIT_MAX_EMAIL = 254
internal const val SUBMIT_MAX_NOTES = 2000

/** Length of a generated submission key. */
internal const val SUBMIT_KEY_LENGTH = 32

/** The submission endpoint path. */
internal const val SUBMIT_PATH = "/api/v2/station-submissions"

/** The fields a draft cannot be submitted without, in the order they are checked. */
internal val REQUIRED_FIELDS: List<SubmitField> = listOf(
    SubmitField.NAME,
    SubmitField.STREAM_URL,
    SubmitField.COUNTRY,
    SubmitField.SUBMITTER_EMAIL,
)

/** Per-field length limit. */
internal fun submitLimit(field: SubmitField): Int = when (field) {
    SubmitField.NAME -> SUBMIT_MAX_NAME
    SubmitField.STREAM_URL -> SUBMIT_MAX_URL
    SubmitField.WEBSITE -> SUBMIT_MAX_URL
    SubmitField.GENRE -> SUBMIT_MAX_GENRE
    SubmitField.FREQUENCY -> SUBMIT_MAX_FREQUENCY
    SubmitField.LANGUAGE -> SUBMIT_MAX_LANGUAGE
    SubmitField.DESCRIPTION -> SUBMIT_MAX_DESCRIPTION
    SubmitField.COUNTRY -> 2
    SubmitField.STATE -> SUBMIT_MAX_PLACE
    SubmitField.CITY -> SUBMIT_MAX_PLACE
    SubmitField.SUBMITTER_NAME -> SUBMIT_MAX_PERSON
    SubmitField.SUBMITTER_EMAIL -> SUBMIT_MAX_EMAIL
    SubmitField.NOTES -> SUBMIT_MAX_NOTES
}

/** True when the text holds an ISO control character; with [allowNewline],
 *  `\n`, `\r` and `\t` are let through. */
private fun String.hasControl(allowNewline: Boolean): Boolean = any { ch ->
    Character.isISOControl(ch) && !(allowNewline && (ch == '\n' || ch == '\r' || ch == '\t'))
}

// region Form-side validation -------------------------------------------------

/** The authority part of an absolute http(s) link (`://host/...`), i.e. the
 *  text between `://` and the first `/`, `?` or `#`. Callers are responsible
 *  for having already established the URL is `http:`/`https:`. */
private fun authorityOf(raw: String): String =
    raw.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')

/** The host of an [authorityOf], with the port and any `[...]` brackets cut. */
private fun hostOf(authority: String): String =
    if (authority.startsWith("[")) authority.removePrefix("[").substringBefore(']')
    else authority.substringBefore(':')

/**
 * True when [raw] is an absolute http(s) URL of at most [SUBMIT_MAX_URL]
 * characters with a host, no userinfo, no control characters and no spaces
 * or tabs inside it.
 */
private fun httpUrl(raw: String): Boolean {
    // The length and control-character checks run on the raw text before any parsing.
    if (raw.length > SUBMIT_MAX_URL || raw.hasControl(false)) return false
    if (raw.any { it == ' ' || it == '\t' }) return false
    val lower = raw.lowercase()
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
    val authority = authorityOf(raw)
    // No user:password part in the authority.
    if (authority.contains('@')) return false
    return hostOf(authority).isNotEmpty()
}

/**
 * True when [raw] points at a loopback, link-local, private or otherwise
 * non-public host, judged from the host text alone (no name resolution).
 */
private fun internalHost(raw: String): Boolean {
    // The trailing dot is cut so that "localhost." is judged like "localhost". A bracketed literal
    // such as "[::1]:8000" arrives here as "::1".
    val host = hostOf(authorityOf(raw)).lowercase().removeSuffix(".")
    if (host == "localhost" || host.endsWith(".localhost")) return true
    // Local and internal domains.
    if (host.endsWith(".local") || host.endsWith(".internal")) return true

    // IPv4 literals: "this network", private ranges, loopback, link-local,
    // and everything from the multicast block up.
    val v4 = host.split('.')
    if (v4.size == 4 && v4.all { p -> p.isNotEmpty() && p.length <= 3 && p.all { it.isDigit() } && p.toInt() <= 255 }) {
        val (a, b) = v4[0].toInt() to v4[1].toInt()
        return a == 0 || a == 10 || a == 127 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 169 && b == 254) ||
            a >= 224
    }

    // IPv6 literals: loopback, unspecified, link-local, unique-local and
    // multicast.
    if (':' in host) {
        // This branch only runs for hosts containing ':', so the "fc"/"fd"/"ff" prefixes never
        // match ordinary domain names such as "fc-radio.com".
        return host == "::1" || host == "::" ||
            host.startsWith("fe80:") || host.startsWith("fc") || host.startsWith("fd") ||
            host.startsWith("ff")
    }
    return false
}

/** A field's own complaint about [trimmed], or null when the value is fine
 *  (empty values included — the caller handles required fields). */
private fun textProblem(trimmed: String, max: Int, multiline: Boolean): FieldProblem? =
    if (trimmed.isNotEmpty() && (trimmed.length > max || trimmed.hasControl(multiline)))
        FieldProblem.TOO_LONG else null

/** The problem with one field, or null. */
internal fun fieldProblem(draft: StationDraft, field: SubmitField): FieldProblem? {
    // Values are trimmed before every check, which matches firstMissing treating blank values as
    // missing.
    val v = draft.value(field).trim()
    return when (field) {
        SubmitField.NAME -> if (v.isEmpty()) FieldProblem.REQUIRED else textProblem(v, SUBMIT_MAX_NAME, false)
        SubmitField.STREAM_URL -> when {
            v.isEmpty() -> FieldProblem.REQUIRED
            // Only the stream URL is also refused for internal hosts. WEBSITE only has to be a
            // well-formed http(s) URL.
            !httpUrl(v) || internalHost(v) -> FieldProblem.INVALID
            else -> null
        }
        SubmitField.WEBSITE -> if (v.isNotEmpty() && !httpUrl(v)) FieldProblem.INVALID else null
        SubmitField.COUNTRY -> when {
            v.isEmpty() -> FieldProblem.REQUIRED
            // Only ASCII letters pass, in either case. submissionBody upper-cases the code before
            // sending it.
            v.length != 2 || !v.all { it in 'A'..'Z' || it in 'a'..'z' } -> FieldProblem.INVALID
            else -> null
        }
        SubmitField.DESCRIPTION, SubmitField.NOTES -> textProblem(v, submitLimit(field), true)
        SubmitField.SUBMITTER_EMAIL -> {
            val email = v.lowercase()
            when {
                email.isEmpty() -> FieldProblem.REQUIRED
                email.length > SUBMIT_MAX_EMAIL || !EMAIL.matches(email)
                    || email.hasControl(false) -> FieldProblem.INVALID
                else -> null
            }
        }
        else -> textProblem(v, submitLimit(field), false)
    }
}

/** Per-field complaints for [draft]. Empty map = submittable. */
fun validateDraft(draft: StationDraft): Map<SubmitField, FieldProblem> =
    buildMap { SubmitField.entries.forEach { f -> fieldProblem(draft, f)?.let { put(f, it) } } }

/** The first required field that is still blank, in [REQUIRED_FIELDS] order,
 *  or null when all are filled in. */
internal fun firstMissing(draft: StationDraft): SubmitField? =
    REQUIRED_FIELDS.firstOrNull { draft.value(it).isBlank() }

private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

// endregion

// region Request building -----------------------------------------------------

private const val KEY_FIRST = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private const val KEY_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

/** A fresh submission key of [SUBMIT_KEY_LENGTH] characters drawn from [random]. */
fun newSubmissionKey(random: Random): String {
    val sb = StringBuilder(SUBMIT_KEY_LENGTH)
    // The bounds 62 and 64 are the lengths of KEY_FIRST and KEY_ALPHABET, so changing either
    // alphabet means changing its bound too.
    sb.append(KEY_FIRST[random.nextInt(62)]) // must not start with - or _
    while (sb.length < SUBMIT_KEY_LENGTH) sb.append(KEY_ALPHABET[random.nextInt(64)])
    return sb.toString()
}

/**
 * The JSON body: every non-empty trimmed field under its wire name, the
 * country upper-cased, plus `countryName` when the draft has one.
 */
internal fun submissionBody(d: StationDraft): String = buildJsonObject {
    // Empty fields are left out entirely rather than sent as empty strings.
    SubmitField.entries.forEach { f ->
        val v = d.value(f).trim()
        if (v.isNotEmpty()) put(
            f.wire,
            if (f == SubmitField.COUNTRY) v.uppercase(java.util.Locale.ROOT) else v,
        )
    }
    // A blank countryName is omitted from the body.
    if (d.countryName.isNotBlank()) put("countryName", d.countryName.trim())
}.toString()

/**
 * The `POST` to [SUBMIT_PATH] for the device account, with the draft's key as
 * idempotency key. Call [validateDraft] first.
 */
fun submissionRequest(d: StationDraft): SyncRequest = SyncRequest(
    AccountId.DEVICE,
    "POST",
    SUBMIT_PATH,
    submissionBody(d),
    null,
    false,
    d.key,
)

// endregion

// region Outcomes -------------------------------------------------------------

/** The `field` the API complained about on a 400, if it names a known one. */
private fun fieldOf(body: String): SubmitField? {
    val name = try {
        (Json.parseToJsonElement(body) as? JsonObject)?.get("field")?.jsonPrimitive?.contentOrNull
    } catch (e: Exception) {
        null
    }
    // A missing or unknown name matches no entry and gives null.
    return SubmitField.entries.firstOrNull { it.wire == name }
}

/**
 * Fold one [SyncAnswer] into a [SubmitOutcome].
 *
 * - `Unreachable` — nothing was sent: [SubmitOutcome.Offline].
 * - 200/201 — sent; 409 — duplicate stream; 400 — refused on the named field
 *   when the body names a known one; 429 — rate limited; 5xx — paused;
 *   anything else — rejected.
 */
fun submissionOutcome(answer: SyncAnswer): SubmitOutcome = when (answer) {
    is SyncAnswer.Unreachable -> SubmitOutcome.Offline
    is SyncAnswer.Http -> when (answer.status) {
        200, 201 -> SubmitOutcome.Sent
        // The Boolean is true only for this duplicate case.
        409 -> SubmitOutcome.Refused(SubmitField.STREAM_URL, true)
        // A 400 that names no known field is treated as a plain rejection.
        400 -> fieldOf(answer.body)?.let { SubmitOutcome.Refused(it, false) } ?: SubmitOutcome.Rejected
        // Retry-After in whole seconds, kept only within 1..86400; anything
        // else yields a null wait.
        429 -> SubmitOutcome.Limited(
            answer.retryAfter?.trim()?.toIntOrNull()?.takeIf { it in 1..86_400 },
        )
        in 500..599 -> SubmitOutcome.Paused
        else -> SubmitOutcome.Rejected
    }
}

/** A wait of [seconds] in whole units: hours, rounded up, from one hour on;
 *  otherwise minutes, rounded up, at least 1. The Boolean is true for hours. */
internal fun waitUnits(seconds: Int): Pair<Int, Boolean> {
    // Example: 3600 gives 1 hour, 3601 gives 2 hours and 61 gives 2 minutes. Zero or a negative
    // wait comes out as 1 minute because of the floor.
    if (seconds >= 3_600) return ((seconds + 3_599) / 3_600) to true
    return (((seconds + 59) / 60).coerceAtLeast(1)) to false
}

// endregion
