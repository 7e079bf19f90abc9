package com.talsatix.shared.search

import java.text.Normalizer

// Unicode NFC normalization via the JDK Normalizer.
internal fun nfc(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)
