package com.talsatix.shared.auth

import com.talsatix.shared.net.percentEncode

/**
 * The pure rules of PKCE device sign-in. Every rule lives here as a pure function, so each is
 * unit-testable with no Android types.
 *
 * - **Fresh per attempt.** A new connect always mints a new verifier + state; nothing is reused.
 * - **S256, no secret.** The connect address carries only the derived `challenge`, never the verifier.
 * - **One state per attempt.** The callback must echo `state`; a mismatch, a non-`odc1_` code, or a
 *   flow past its 10-minute expiry is dropped.
 */
object SignInFlow {
    /** A flow past this many milliseconds is expired: its state is rejected at the callback. */
    const val EXPIRY_MS = 600_000L

    /** The longest device name sent, in UTF-16 code units. */
    const val NAME_LIMIT = 60

    /** The default device name when the phone yields nothing usable. */
    const val DEFAULT_NAME = "Android phone"

    /** The iOS default device name when the device yields nothing usable. */
    const val DEFAULT_IOS_NAME = "iPhone"

    /** The host of the iOS return link. */
    const val IOS_CALLBACK_HOST = "app-host.example"

    /** See [IOS_CALLBACK_HOST]. */
    const val IOS_CALLBACK_PATH = "/app/return"

    /** The desktop default device name when the host yields nothing usable. */
    const val DEFAULT_DESKTOP_NAME = "Computer"

    /** The code shape the app forwards. */
    private val codeFormat: Regex = Regex("^odc1_[A-Za-z0-9_-]{43}$")

    /**
     * The return link an intercepted iOS URL must name before its fragment is read: exactly the
     * return base, optionally with a query. A URL failing this is dropped, never read as a cancel.
     */
    private val returnBase: Regex = Regex("^https://app-host\\.example/app/return(\\?[^#]*)?$")

    /** The `#`-fragment shape accepted on iOS: `code=` first, then `state=`, nothing else. */
    private val iosFragment: Regex = Regex("^code=(odc1_[A-Za-z0-9_-]{43})&state=([A-Za-z0-9_-]{43})$")

    /** A PKCE state segment: base64url, 43 characters unpadded. */
    private val valueFormat: Regex = Regex("^[A-Za-z0-9_-]{43}$")

    /** The connect page's locale list — a locale not on it gets no path prefix. */
    val LOCALES: Set<String> = setOf(
        "ar", "de", "en", "es", "fr", "hi", "it", "ja", "ko", "pl", "pt-BR", "ru", "tr", "zh-CN",
    )

    /** The query flag that tells the connect page this is a sign-up, not a sign-in. */
    const val SIGNUP_INTENT = "intent=signup"

    /**
     * A fresh flow: mint the verifier, then a distinct state.
     * @return null if the entropy source failed for either value.
     */
    fun begin(random: (Int) -> ByteArray?, nowMs: Long): PendingFlow? {
        val verifier = Pkce.randomValue(random) ?: return null
        // If either draw returns null, no flow is made, so a flow never exists with only one of
        // its values.
        val state = Pkce.randomValue(random) ?: return null
        return PendingFlow(verifier = verifier, state = state, createdAtMs = nowMs)
    }

    /** The sign-up variant of a connect address: [SIGNUP_INTENT] appended as a query parameter. */
    fun signupUrl(url: String): String =
        if (url.contains('?')) "$url&$SIGNUP_INTENT" else "$url?$SIGNUP_INTENT"

    /** Still live at exactly the expiry instant; expired strictly past it. Negative elapsed is expired. */
    fun expired(flow: PendingFlow, nowMs: Long): Boolean {
        val elapsed = nowMs - flow.createdAtMs
        // Live for elapsed 0 through 600000 inclusive: created at 1000, still live at 601000,
        // expired at 601001. A clock that moved backwards gives a negative elapsed, which counts
        // as expired.
        return elapsed !in 0..EXPIRY_MS
    }

    /** The web address the system browser opens to connect this phone. */
    fun connectUrl(flow: PendingFlow, name: String, locale: String?): String =
        connect(flow, name, locale, "platform=android")

    /**
     * A desktop address: the same connect shape with the platform set to desktop and the
     * loopback port appended.
     * @throws IllegalArgumentException if [port] is outside 1024-65535.
     */
    fun desktopConnectUrl(
        flow: PendingFlow,
        name: String,
        locale: String?,
        port: Int,
    ): String {
        // An out-of-range port throws before any address is built.
        require(loopbackPort(port)) { "port outside 1024-65535" }
        return connect(flow, name, locale, "platform=desktop&port=$port")
    }

    /** The iOS address: `platform=ios`, with the name cleaned by [iosDeviceName]. */
    fun iosConnectUrl(flow: PendingFlow, name: String, locale: String?): String =
        connect(flow, iosDeviceName(name), locale, "platform=ios")

    /**
     * The iOS device name: only allowed characters kept, spaces trimmed, bounded to [NAME_LIMIT]
     * code units, trimmed again; [DEFAULT_IOS_NAME] when nothing is left.
     */
    fun iosDeviceName(name: String?): String {
        // Filter before trimming so removed characters cannot shield spaces from the trim. Trim
        // before take so leading spaces do not use up the limit, and trim again because the cut
        // can end on a space. Surrogate halves fail the filter, so take never splits a pair.
        val cleaned = (name ?: return DEFAULT_IOS_NAME)
            .filter(::allowed)
            .trim(' ')
            .take(NAME_LIMIT)
            .trim(' ')
        return cleaned.ifEmpty { DEFAULT_IOS_NAME }
    }

    /**
     * What one intercepted URL means to the iOS sign-in sheet:
     * a fragment in exactly the expected shape is a code, a matching base with no fragment is a
     * cancel, and everything else is dropped.
     */
    fun iosCallback(url: String): IosCallback {
        // The fragment starts at the first '#'; a second '#' fails the fragment pattern, so such a
        // URL is dropped.
        val hashAt = url.indexOf('#')
        val base = if (hashAt < 0) url else url.substring(0, hashAt)
        // The base is checked before the fragment is read, so a foreign URL is dropped even if its
        // fragment looks valid.
        if (!returnBase.matches(base)) return IosCallback.Dropped
        val fragment = if (hashAt < 0) "" else url.substring(hashAt + 1)
        // A bare trailing '#' also leaves an empty fragment and counts as a cancel.
        if (fragment.isEmpty()) return IosCallback.Cancelled
        val match = iosFragment.matchEntire(fragment) ?: return IosCallback.Dropped
        return IosCallback.Code(match.groupValues[1], match.groupValues[2])
    }

    /** The accepted loopback port range: user ports only. */
    fun loopbackPort(value: Int): Boolean = value in 1024..65535

    /**
     * The computer-side display name, cleaned like [deviceName]; [DEFAULT_DESKTOP_NAME] when
     * nothing usable is left.
     */
    fun desktopDeviceName(name: String?): String {
        val cleaned = (name ?: return DEFAULT_DESKTOP_NAME)
            .filter(::allowed)
            .trim(' ')
            .take(NAME_LIMIT)
            .trim(' ')
        return cleaned.ifEmpty { DEFAULT_DESKTOP_NAME }
    }

    /** The connect address shared by every platform. */
    private fun connect(
        flow: PendingFlow,
        name: String,
        currentLocale: String?,
        platformParam: String,
    ): String {
        // Locale prefix: a path segment, not a query param; English gets none.
        val prefix = if (currentLocale != null && currentLocale != "en" && currentLocale in LOCALES) "/$currentLocale" else ""
        // The challenge is derived from the verifier, and the verifier itself never enters the
        // address. Only the name is percent-encoded. With locale "de" the path is /de/app/connect,
        // while "en" or an unlisted locale gets /app/connect.
        return "https://app-host.example$prefix/app/connect" +
            "?challenge=" + Pkce.challenge(flow.verifier) +
            "&state=" + flow.state +
            "&method=S256&" + platformParam + "&name=" + percentEncode(name)
    }

    /**
     * The code from a callback, or null unless the flow is live, the echoed state matches the
     * flow's, and the code has the expected shape.
     */
    fun acceptLink(flow: PendingFlow?, code: String?, state: String?, nowMs: Long): String? {
        // A missing flow, code or state rejects the callback.
        if (flow == null || code == null || state == null) return null
        if (expired(flow, nowMs)) return null
        // The shape check comes first, so only 43-character base64url values reach the comparison
        // and the length check never ends it early for a live flow's state.
        if (!valueFormat.matches(state) || !constantTimeEquals(state, flow.state)) return null
        // The code is checked only after the state matches, so a matching state with a malformed
        // code still yields null.
        return code.takeIf { codeFormat.matches(it) }
    }

    /** A cancel is accepted only when the flow is live and the supplied `state` matches it. */
    fun acceptCancel(flow: PendingFlow?, state: String?, nowMs: Long): Boolean {
        // An expired flow rejects a cancel just as it rejects a code.
        if (flow == null || state == null) return false
        if (expired(flow, nowMs)) return false
        return valueFormat.matches(state) && constantTimeEquals(state, flow.state)
    }

    /** The device name the app sends: the phone's model, filtered, trimmed, and bounded by UTF-16 units. */
    fun deviceName(model: String?): String {
        val cleaned = (model ?: return DEFAULT_NAME)
            .filter(::allowed)
            .trim(' ')
            .take(NAME_LIMIT)
            .trim(' ')
        return cleaned.ifEmpty { DEFAULT_NAME }
    }

    /** Letters, marks, numbers, punctuation, symbols and the plain space; no other whitespace or controls. */
    private fun allowed(ch: Char): Boolean =
        ch == ' ' ||
            when (ch.category) {
                // The plain space is the only separator kept; no-break spaces, tabs, line breaks,
                // format, control, surrogate, private-use and unassigned characters are all
                // removed.
                CharCategory.UPPERCASE_LETTER,
                CharCategory.LOWERCASE_LETTER,
                CharCategory.TITLECASE_LETTER,
                CharCategory.MODIFIER_LETTER,
                CharCategory.OTHER_LETTER,
                CharCategory.NON_SPACING_MARK,
                CharCategory.ENCLOSING_MARK,
                CharCategory.COMBINING_SPACING_MARK,
                CharCategory.DECIMAL_DIGIT_NUMBER,
                CharCategory.LETTER_NUMBER,
                CharCategory.OTHER_NUMBER,
                CharCategory.CONNECTOR_PUNCTUATION,
                CharCategory.DASH_PUNCTUATION,
                CharCategory.START_PUNCTUATION,
                CharCategory.END_PUNCTUATION,
                CharCategory.INITIAL_QUOTE_PUNCTUATION,
                CharCategory.FINAL_QUOTE_PUNCTUATION,
                CharCategory.OTHER_PUNCTUATION,
                CharCategory.MATH_SYMBOL,
                CharCategory.CURRENCY_SYMBOL,
                CharCategory.MODIFIER_SYMBOL,
                CharCategory.OTHER_SYMBOL,
                -> true
                else -> false
            }

    // Compare by char after a length check. XOR-accumulate: no early exit.
    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var difference = 0
        // Every character is compared even after a mismatch, so the loop runs for the full length;
        // only a length difference returns early.
        for (i in a.indices) difference = difference or (a[i].code xor b[i].code)
        return difference == 0
    }
}
