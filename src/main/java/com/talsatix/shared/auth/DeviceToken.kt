package com.talsatix.shared.auth

/**
 * A bearer secret.  [toString] never shows the text, so a log line or a
 * crash report can show the object and nothing else.
 */
@JvmInline
value class DeviceToken private constructor(private val text: String) {
    /**
     * The raw text.  Every read of it is an explicit, greppable call.
     */
    fun reveal(): String = text

    /**
     * Anything that prints the token, such as a data class holding it, shows this text instead of
     * the secret.
     */
    override fun toString(): String = "DeviceToken(redacted)"

    /**
     * The constructor is private, so every DeviceToken has passed this shape check. matches needs
     * the whole text, so whitespace or a trailing newline fails.
     */
    companion object {
        // ^odt1_[A-Za-z0-9_-]{43}$
        private val format = Regex("^odt1_[A-Za-z0-9_-]{43}$")

        /** Shape-checks without wrapping. */
        fun isWellFormed(text: String): Boolean = text.matches(format)

        /** Wraps the text only when it is well formed. */
        fun parse(text: String): DeviceToken? = if (isWellFormed(text)) DeviceToken(text) else null
    }
}
