package com.talsatix.shared.sources

/** The outcome of one raw transport hop. */
sealed interface SourceHop {
    class Response(val status: Int, val headers: Map<String, String>, val body: ByteArray) : SourceHop
    data object TooLarge : SourceHop
    data object TimedOut : SourceHop
    data object Failed : SourceHop
    /** Refused at the network layer (private/loopback). */
    data object Blocked : SourceHop
}
