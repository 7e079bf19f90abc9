/*
 * Unchecked exception whose message is the caller-supplied reason, so Kotlin callers need not
 * declare it.
 */
package com.talsatix.shared.sync

class RefusedRequest(reason: String) : RuntimeException(reason)
