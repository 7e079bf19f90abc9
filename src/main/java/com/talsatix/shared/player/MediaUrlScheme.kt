/*
 * The only schemes parseSafeMediaUrl accepts, matched case-insensitively.
 */
package com.talsatix.shared.player

enum class MediaUrlScheme {
    HTTP,
    HTTPS,
}
