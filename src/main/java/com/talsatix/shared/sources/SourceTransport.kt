package com.talsatix.shared.sources

/**
 * One HTTP exchange, supplied by the platform.
 */
interface SourceTransport {
    /**
     * The return type is non-null, so every request yields a SourceAnswer.
     */
    fun fetch(request: SourceRequest): SourceAnswer
}
