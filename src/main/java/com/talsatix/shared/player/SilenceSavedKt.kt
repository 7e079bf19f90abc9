@file:JvmName("SilenceSavedKt")

package com.talsatix.shared.player

/** Settings key for the stored silence-saved total, in milliseconds. */
const val SOUND_SAVED_SETTING = "sound.saved_ms"
