/*
 * Checks the pure sync rules. classifyAnswer maps an HTTP answer and its method to the class the
 * send queue acts on, and small predicates pick out specific 404s and server-down answers. Backoff
 * gives jittered retry delays within a floor and a ceiling, honours a clamped Retry-After and
 * parses the header.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncRulesTest {
    private fun http(status: Int, type: String? = "application/json", body: String = "{}") =
        SyncAnswer.Http(status, type, null, null, body)

    @Test
    fun `answers are classified for the send queue`() {
        // Status alone does not decide the class: the same status with an HTML or plain-text body
        // classes as DOWN, and a 404 is OK for DELETE but PERMANENT for POST.
        val cases = listOf(
            Triple(http(200), "POST", AnswerClass.OK),
            Triple(http(204, null, ""), "DELETE", AnswerClass.OK),
            Triple(http(200, "text/html"), "POST", AnswerClass.DOWN),
            Triple(http(304, null, ""), "GET", AnswerClass.NOT_MODIFIED),
            Triple(http(401), "GET", AnswerClass.UNAUTHORIZED),
            Triple(http(403, "text/html"), "GET", AnswerClass.DOWN),
            Triple(http(429), "POST", AnswerClass.DOWN),
            Triple(http(404), "DELETE", AnswerClass.OK),
            Triple(http(404), "POST", AnswerClass.PERMANENT),
            Triple(http(404, "text/plain"), "DELETE", AnswerClass.DOWN),
            Triple(http(503), "GET", AnswerClass.DOWN),
        )
        for ((answer, method, want) in cases) assertEquals(want, classifyAnswer(answer, method), "$method ${answer.status}")
        fun get(path: String) = SyncRequest(AccountId("a"), "GET", path, null, null, true)
        val snapshot = get("/api/v2/user/library/snapshot")
        // A 404 on the library snapshot reads as reads switched off, while the same 404 on the
        // listening path does not.
        assertTrue(isReadsOff(snapshot, http(404)) && !isReadsOff(get("/api/v2/user/listening"), http(404)))
        assertTrue(isHistoryAbsent(get("$HISTORY_READ_PATH?limit=100"), http(404)))
        // A 404 on the snapshot is not counted as the server being down, while a 502 is.
        assertTrue(!isServerDown(snapshot, http(404)) && isServerDown(snapshot, http(502)))
    }

    @Test
    fun `backoff stays in its window and honours a clamped retry-after`() {
        val random = Random(7)
        repeat(50) {
            // n cycles through attempts 1 to 8, and each delay must fall between FLOOR_MS and that
            // attempt's ceiling.
            val n = it % 8 + 1
            assertTrue(Backoff.delayMs(n, null, random) in Backoff.FLOOR_MS..Backoff.ceilingMs(n))
        }
        // By attempt 40 the ceiling has stopped growing at CAP_MS.
        assertEquals(Backoff.CAP_MS, Backoff.ceilingMs(40))
        // Retry-After of 120 s gives 120000 ms plus at most 5000 ms of jitter.
        assertTrue(Backoff.delayMs(1, 120, random) in 120_000L..125_000L)
        // 99999 s is clamped to one hour, plus the same at most 5 s.
        assertTrue(Backoff.delayMs(1, 99_999, random) <= 3_600_000L + 5_000L)
        assertEquals(30L, Backoff.parseRetryAfter(" 30 "))
        // Only whole non-negative seconds parse; negatives, fractions, HTTP dates and the empty
        // string give null.
        for (bad in listOf("-1", "1.5", "Wed, 21 Oct 2015 07:28:00 GMT", "")) assertNull(Backoff.parseRetryAfter(bad))
    }
}
