package com.talsatix.shared.car

/**
 * Android Auto node ids. Tabs, sections and dynamic children are addressed by path
 * segments under [ROOT]; a dynamic child's argument is escaped into a single segment.
 * An id that does not parse yields null from [parse]. No platform types.
 */
object CarIds {
    const val ROOT = "oc-car"
    const val RECENT = "${ROOT}/recent"

    /** Tab node id: `oc-car/<tab-key>`. */
    fun tab(tab: CarTab): String = "$ROOT/${tab.key}"

    /** Section node id: `oc-car/<tab-key>/<static-section-key>`. */
    fun section(section: CarSectionId): String = "${tab(section.tab)}/${section.key}"

    /** Dynamic child `oc-car/<tab-key>/<static-section-key>/<encoded-id>`.
     *  [id] is encoded as a single path segment via a minimal lossless escape. */
    fun node(section: CarSectionId, id: String): String = "${section(section)}/${encode(id)}"

    /**
     * Requires the slash after ROOT, so an id such as "oc-carx" is not treated as a car id.
     */
    fun isCar(id: String): Boolean = id == ROOT || id.startsWith("$ROOT/")

    /** A parsed id. */
    data class Parsed(
        val tab: CarTab?,
        val section: CarSectionId?,
        val arg: String?,
    )

    /** Parse an incoming id. Returns null when it is not under [ROOT] or does not resolve
     *  to a valid tab/section/argument. */
    fun parse(id: String): Parsed? {
        if (!isCar(id)) return null
        if (id == ROOT) return Parsed(null, null, null)
        val rest = id.removePrefix("$ROOT/")
        val parts = rest.split('/')
        // split always returns at least one element, so parts[0] exists even for "oc-car/".
        val tab = CarTab.entries.firstOrNull { it.key == parts[0] } ?: return null
        if (parts.size == 1) return Parsed(tab, null, null)
        // A section key only resolves within its own tab.
        val section = CarSectionId.entries.firstOrNull { it.tab == tab && it.key == parts[1] } ?: return null
        if (parts.size == 2) return Parsed(tab, section, null)
        // A fourth segment can only come from an unescaped '/', so it is rejected, as is an empty
        // argument.
        if (parts.size > 3 || parts[2].isEmpty()) return null
        val arg = decode(parts[2]) ?: return null
        return Parsed(tab, section, arg)
    }

    /** Percent-escape the argument so a `/` can never split it into an extra
     *  segment. Escapes `%` too so the transform is a clean round-trip. */
    fun encode(segment: String): String = buildString {
        for (c in segment) {
            // Example: "a/b%" encodes to "a%2Fb%25", which decode turns back into "a/b%".
            when (c) {
                '%' -> append("%25")
                '/' -> append("%2F")
                ':' -> append("%3A")
                else -> append(c)
            }
        }
    }

    /** Inverse of [encode]; null on a malformed escape. */
    fun decode(segment: String): String? {
        val out = StringBuilder()
        var i = 0
        while (i < segment.length) {
            val c = segment[i]
            if (c != '%') {
                out.append(c); i++; continue
            }
            // A '%' needs two following characters; "ab%2" yields null.
            if (i + 3 > segment.length) return null
            // Only the exact uppercase escapes that encode emits are accepted, so "%2f" yields
            // null.
            when (segment.substring(i + 1, i + 3)) {
                "25" -> out.append('%')
                "2F" -> out.append('/')
                "3A" -> out.append(':')
                else -> return null
            }
            i += 3
        }
        return out.toString()
    }
}
