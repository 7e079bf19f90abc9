package com.talsatix.shared.account

/** Client-side profile field limits, so the editor can explain a
 *  rejection before sending. */
object ProfileRules {
    /**
     * Counted in code points on the trimmed value, so "ab " is too short.
     */
    const val USERNAME_MIN = 3

    fun limit(field: ProfileField): Int = when (field) {
        ProfileField.NAME -> 100
        ProfileField.USERNAME -> 30
        ProfileField.BIO -> 300
        ProfileField.LOCATION -> 100
        ProfileField.WEBSITE -> 200
    }

    /** Length in code points: a surrogate pair counts as one character. */
    fun length(text: String): Int =
        text.length - text.count { it.isLowSurrogate() }

    /** Why [raw] would be rejected client-side, or null when it may be
     *  sent. An empty value is not a problem here. */
    fun problem(field: ProfileField, raw: String): FieldProblem? {
        // Every check below sees the trimmed value, so a trailing newline in a name is neither
        // counted nor rejected as a control character.
        val text = raw.trim()
        // Length is checked first, so an over-long value with control characters reports TOO_LONG.
        if (length(text) > limit(field)) return FieldProblem.TOO_LONG
        for (c in text) {
            // DEL plus the C0 range; bio alone permits tab/LF/CR.
            if (c == '\u007f') return FieldProblem.CONTROL
            if (c < ' ' && (field != ProfileField.BIO ||
                    (c != '\t' && c != '\n' && c != '\r'))
            ) return FieldProblem.CONTROL
        }
        return when (field) {
            ProfileField.USERNAME -> when {
                length(text) < USERNAME_MIN -> FieldProblem.TOO_SHORT
                // ASCII only: any accented letter gives BAD_CHARS.
                !text.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' ||
                    it == '.' || it == '_' || it == '-' } -> FieldProblem.BAD_CHARS
                else -> null
            }
            // An empty website passes; only a non-empty one must look like a URL.
            ProfileField.WEBSITE -> if (text.isNotEmpty() && !validWebsite(text))
                FieldProblem.BAD_URL else null
            else -> null
        }
    }

    private fun validWebsite(text: String): Boolean {
        val scheme = when {
            text.startsWith("https://") -> "https://"
            text.startsWith("http://") -> "http://"
            else -> return false
        }
        val host = text.removePrefix(scheme)
            .substringBefore('/').substringBefore('?').substringBefore('#')
        // An empty host, userinfo (@) or a host-less port (":8080") fails.
        if (host.isEmpty() || '@' in host || host.startsWith(':')) return false
        // Spaces anywhere in the value are rejected too.
        return !text.contains(' ')
    }
}
