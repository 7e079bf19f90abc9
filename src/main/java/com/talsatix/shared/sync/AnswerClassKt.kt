package com.talsatix.shared.sync

/**
 * The content type is JSON iff its media type says so: trimmed, lowercased, and
 * prefixed by `application/json`. Any charset parameter after the `;` is
 * ignored.
 */
public fun isJson(contentType: String?): Boolean =
    contentType?.trim()?.lowercase()?.startsWith("application/json") == true

/**
 * Classify one answer for the send queue ([AnswerClass]'s contract). Every
 * input lands in exactly one arm.
 *
 * A non-JSON 2xx is OK only on a 204 with an empty body; any other non-JSON
 * 2xx is DOWN, so a success page from something in front of the server never
 * passes for a recorded write.
 */
internal fun classifyAnswer(answer: SyncAnswer.Http, method: String): AnswerClass {
    val status = answer.status
    val json = isJson(answer.contentType)
    return when {
        // A JSON body alone makes any 2xx OK. A non-JSON 2xx passes only as an empty 204.
        status in 200..299 ->
            when {
                json -> AnswerClass.OK
                status == 204 && answer.body.isEmpty() -> AnswerClass.OK
                else -> AnswerClass.DOWN
            }
        status == 304 -> AnswerClass.NOT_MODIFIED
        // Auth before the generic 4xx arm: only a JSON 401/403 means unauthorized.
        status == 401 || status == 403 ->
            if (json) AnswerClass.UNAUTHORIZED else AnswerClass.DOWN
        // Checked before the 4xx arm so these retryable statuses are DOWN even with a JSON body,
        // never PERMANENT.
        status == 408 || status == 425 || status == 429 -> AnswerClass.DOWN
        status in 400..499 ->
            when {
                // This comes before the DELETE rule, so a non-JSON 404 on a DELETE is held and
                // retried, not treated as done.
                !json -> AnswerClass.DOWN
                // A DELETE of a row the server no longer has is already done.
                method == "DELETE" && status == 404 -> AnswerClass.OK
                else -> AnswerClass.PERMANENT
            }
        // 3xx, 5xx, and anything unknown.
        else -> AnswerClass.DOWN
    }
}
