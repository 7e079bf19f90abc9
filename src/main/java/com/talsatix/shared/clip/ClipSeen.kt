/*
 * Keeps seen clip codes as one comma-joined setting, newest first, deduplicated and capped at 300;
 * invalid codes are dropped throughout, and unseenFirst moves unseen codes ahead while keeping
 * each group's order.
 */
package com.talsatix.shared.clip

const val CLIPS_SEEN_SETTING = "clips.seen.v1"

const val CLIPS_SEEN_CAP = 300

private const val SEP = ","

fun decodeSeen(raw: String?): List<String> {
    if (raw.isNullOrEmpty()) return emptyList()
    val out = LinkedHashSet<String>()
    for (part in raw.split(SEP)) {
        if (isClipCode(part)) out.add(part)
        // The check comes after the add, so decoding stops once 300 distinct codes are kept.
        if (out.size >= CLIPS_SEEN_CAP) break
    }
    return out.toList()
}

fun encodeSeen(codes: List<String>): String =
    codes.filter(::isClipCode).distinct().take(CLIPS_SEEN_CAP).joinToString(SEP)

fun markSeen(list: List<String>, code: String): List<String> {
    if (!isClipCode(code)) return list
    return (listOf(code) + list.filterNot { it == code }).take(CLIPS_SEEN_CAP)
}

fun unseenFirst(codes: List<String>, seen: Set<String>): List<String> {
    val (old, fresh) = codes.partition { it in seen }
    return fresh + old
}
