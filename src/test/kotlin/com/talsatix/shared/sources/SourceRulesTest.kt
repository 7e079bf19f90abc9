/*
 * Checks the source layer's rules against a shared mutable clock: per-host start spacing and
 * in-flight limits, the circuit breaker that routes around a failing source, redirect handling and
 * the refusal of private addresses. Only the last test reaches a network, a StubServer on
 * loopback.
 */
package com.talsatix.shared.sources

import com.talsatix.stubs.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SourceRulesTest {
    /**
     * Every object under test reads this through a lambda, so tests move time by adding to it.
     */
    private var now = 1_000_000L

    @Test
    fun `host budget spaces starts, caps in-flight and refills`() {
        val hosts = HostBudget({ now })
        assertTrue(hosts.tryAcquire("a.example"))
        assertFalse(hosts.tryAcquire("a.example")) // 1 s gap
        assertEquals(1000L, hosts.retryAfterMs("a.example"))
        assertTrue(hosts.tryAcquire("b.example")) // hosts are apart
        now += 1000
        assertTrue(hosts.tryAcquire("a.example"))
        now += 1000
        // With two in flight the answer is Long.MAX_VALUE: no wait helps until one is released.
        assertEquals(Long.MAX_VALUE, hosts.retryAfterMs("a.example")) // two in flight
        hosts.release("a.example")
        assertTrue(hosts.tryAcquire("a.example"))
    }

    @Test
    fun `three failures open the circuit for ten minutes, a success closes it`() {
        val router = SourceRouter({ now }, { null })
        repeat(3) { router.failed(Source.FEED) }
        assertTrue(router.isOpen(Source.FEED))
        assertFalse(router.directAllowed(Capability.FOLLOWED_FEED_REFRESH))
        // With the feed circuit open, direct fetches are off and only LOCAL and SERVER routes
        // remain.
        assertEquals(listOf(Route.LOCAL, Route.SERVER), router.routes(Capability.FOLLOWED_FEED_REFRESH))
        now += SourceRouter.OPEN_FOR_MS
        assertFalse(router.isOpen(Source.FEED))
        router.failed(Source.FEED) // the count was kept: one more reopens
        assertTrue(router.isOpen(Source.FEED))
        now += SourceRouter.OPEN_FOR_MS
        // A success clears the kept count, so one failure afterwards no longer opens the circuit.
        router.succeeded(Source.FEED)
        router.failed(Source.FEED)
        assertFalse(router.isOpen(Source.FEED))
    }

    @Test
    fun `redirects are followed per hop, an https to http downgrade is refused`() {
        val req = SourceRequest("https://a.example/feed", maxBytes = 100, timeoutMs = 1000)
        val hops = mutableListOf<String>()
        // The lambda answers each hop; the relative /moved is resolved against the https origin,
        // and the next hop's http target is refused without being fetched.
        val answer = SourceFetch.run(req, { now }) { url, _ ->
            hops += url
            if (url.endsWith("/feed")) SourceHop.Response(301, mapOf("location" to "/moved"), ByteArray(0))
            else SourceHop.Response(302, mapOf("location" to "http://a.example/plain"), ByteArray(0))
        }
        assertEquals(SourceAnswer.Refused(RefusalReason.REDIRECT), answer)
        assertEquals(listOf("https://a.example/feed", "https://a.example/moved"), hops)
    }

    @Test
    fun `private addresses are refused by default, allowed only by the setting`() {
        StubServer().use { stub ->
            val req = SourceRequest(stub.origin + "/feeds/none.xml", maxBytes = 1000, timeoutMs = 2000)
            // Refused before any request, as the empty seen log below shows.
            assertEquals(SourceAnswer.Refused(RefusalReason.HOST), HttpSourceTransport("t").fetch(req))
            assertEquals(RefusalReason.HOST, SourcePolicy(0L).check(Source.FEED, "http://10.0.0.1/feed"))
            assertTrue(SourcePolicy.isPrivateAddress(byteArrayOf(-64, -88, 1, 1))) // 192.168.1.1
            assertTrue(stub.seen.isEmpty())
            // With loopback allowed the request reaches the server, which has no such file.
            assertEquals(SourceAnswer.Failed(404, FailureKind.HTTP), HttpSourceTransport("t", allowLoopback = true).fetch(req))
        }
    }
}
