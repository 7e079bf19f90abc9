package com.talsatix.shared.sources

/** Families of fetch failure. */
enum class FailureKind { HTTP, TIMEOUT, CONNECTION }
