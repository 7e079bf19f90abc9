package com.talsatix.shared.sync

/**
 * The body serializer for owned calls that materialize a JSON body, so every field name,
 * order, `null` omission and formatting is deterministic and pinnable.
 *
 * The one input that needs escaping is a caller-supplied STRING. We escape `"`, `\`, and
 * the control bytes (`\n \r \t \b \f`, other `< 0x20` as `\uXXXX`). Non-ASCII is emitted
 * RAW rather than escaped.
 */
object JsonBody {

    /**
     * Render a JSON object from ordered [fields], omitting any field whose value is `null`.
     * Standard JSON separators (`,` and `:`), no other whitespace. Supported value types:
     * [String] (escaped), [Boolean], [Int], [Long].
     */
    fun obj(vararg fields: Pair<String, Any?>): String {
        val sb = StringBuilder()
        sb.append('{')
        var first = true
        for ((name, value) in fields) {
            // A null value drops its key entirely, so obj("a" to null) yields `{}`.
            if (value == null) continue
            if (!first) sb.append(',')
            first = false
            // Names are escaped like values; duplicate names are not detected and are both
            // emitted.
            string(sb, name)
            sb.append(':')
            // Any other type, such as Double, throws IllegalStateException instead of being
            // written.
            when (value) {
                is String -> string(sb, value)
                is Boolean, is Int, is Long -> sb.append(value.toString())
                else -> error("unsupported JSON value ${value::class}")
            }
        }
        sb.append('}')
        return sb.toString()
    }

    private fun string(sb: StringBuilder, text: String) {
        sb.append('"')
        for (c in text) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c == '\b' -> sb.append("\\b")
                c == '\u000C' -> sb.append("\\f")
                c.code < 0x20 -> sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> sb.append(c) // everything else, incl. non-ASCII, raw (see kdoc)
            }
        }
        sb.append('"')
    }
}
