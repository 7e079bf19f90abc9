package com.talsatix.shared.player.songart

import java.text.Normalizer

/** NFKD compatibility decomposition via the JVM's [Normalizer]. */
internal fun nfkd(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFKD)
