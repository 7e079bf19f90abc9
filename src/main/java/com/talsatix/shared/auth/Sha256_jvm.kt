package com.talsatix.shared.auth

import java.security.MessageDigest

/** The SHA-256 digest of [input]. */
fun sha256(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)
