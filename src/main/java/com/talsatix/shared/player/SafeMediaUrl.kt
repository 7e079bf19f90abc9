/*
 * Holds a media URL's href, scheme and host; the internal constructor, with copy() given matching
 * visibility, keeps creation of new values inside the module.
 */
package com.talsatix.shared.player

import kotlin.ConsistentCopyVisibility

@ConsistentCopyVisibility
data class SafeMediaUrl internal constructor(
    val href: String,
    val scheme: MediaUrlScheme,
    val host: String,
)
