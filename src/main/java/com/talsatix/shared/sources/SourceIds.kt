package com.talsatix.shared.sources

import com.talsatix.shared.auth.sha256

const val SOURCE_LOCAL_PREFIX = "src-"
const val RB_LOCAL_PREFIX = "rb:"
private val RB_UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

/** Stable show-scoped source episode id: the prefix plus the first 16 bytes of a SHA-256, in hex. */
fun sourceLocalId(showId: String, guid: String): String {
    val digest = sha256((showId + "\n" + guid).encodeToByteArray())
    val hex = "0123456789abcdef"
    val out = StringBuilder(SOURCE_LOCAL_PREFIX)
    for (i in 0 until 16) {
        val b = digest[i].toInt() and 0xff
        out.append(hex[b shr 4]).append(hex[b and 15])
    }
    return out.toString()
}

fun isSourceLocalId(id: String): Boolean = id.startsWith(SOURCE_LOCAL_PREFIX)
fun isRbUuid(uuid: String): Boolean = RB_UUID.matches(uuid)
fun rbLocalId(uuid: String): String? = uuid.trim().lowercase().takeIf(::isRbUuid)?.let { RB_LOCAL_PREFIX + it }
fun isRbLocalId(id: String): Boolean = id.startsWith(RB_LOCAL_PREFIX)
fun rbUuidOf(id: String): String? = if (isRbLocalId(id)) id.removePrefix(RB_LOCAL_PREFIX).takeIf(::isRbUuid) else null
