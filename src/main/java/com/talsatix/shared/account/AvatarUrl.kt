package com.talsatix.shared.account

/**
 * Resolve a credential-free https avatar URL, or `null` for a placeholder. Relative paths
 * are joined to [siteOrigin]; absolute URLs must be https with no userinfo, and control
 * characters, backslashes and protocol-relative forms are rejected.
 */
fun resolveAvatar(raw: String?, siteOrigin: String): String? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    // A space is below 0x21, so "/a b" is rejected before it can be joined to the origin.
    if (s.any { it.code < 0x21 || it.code == 0x7F || it == '\\' }) return null // control chars / backslash
    if (s.startsWith("//")) return null // protocol-relative
    if (s.startsWith("/")) return siteOrigin.trimEnd('/') + s // relative → site origin
    if (!s.startsWith("https://")) return null
    val authority = s.removePrefix("https://").substringBefore('/').substringBefore('?').substringBefore('#')
    return if (authority.isEmpty() || '@' in authority) null else s // absolute https, no userinfo
}
