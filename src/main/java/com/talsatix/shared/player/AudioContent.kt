/*
 * Labels audio as either music or speech.
 */
package com.talsatix.shared.player

enum class AudioContent {
    MUSIC,
    SPEECH,
}
