/*
 * Four outcome constants; TIMEOUT here is a different type from Unplayable.TIMEOUT.
 */
package com.talsatix.shared.clip

enum class VerifyResult { VERIFIED, UNRESOLVED, TIMEOUT, NO_OUTLINE }
