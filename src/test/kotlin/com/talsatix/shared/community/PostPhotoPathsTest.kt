/*
 * Checks how community photo uploads are read and reported back to the page. An upload answer
 * becomes Done with a path or Failed with a reason. Finished paths and failures are then written
 * into the return URL's fragment. The second test maps HTTP statuses and error codes to failure
 * kinds, and fixes which failures stop the queue.
 */
package com.talsatix.shared.community

import com.talsatix.shared.community.PostPhotoPaths.Failure
import com.talsatix.shared.community.PostPhotoPaths.Upload
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PostPhotoPathsTest {
    private fun http(status: Int, body: String) = SyncAnswer.Http(status, "application/json", null, null, body)
    /**
     * The upload path has a fixed shape: a year/month folder, a 32-character name, a size suffix
     * and a webp extension.
     */
    private val path = "/api/uploads/community/2024/07/" + "a".repeat(32) + "-640x480.webp"

    @Test
    fun `J41 an upload answer read and its path returned to the page`() {
        // A 201 answer that nests the url under data gives Done with that path.
        val done = PostPhotoPaths.readUpload(http(201, """{"success":true,"data":{"url":"$path"}}"""))
        assertEquals(Upload.Done(path), done)
        val key = "A".repeat(22)
        // The old fragment is replaced by the key, a tilde and the path, followed by the failed
        // reasons in lower case.
        assertEquals(
            "https://site.example/new#oc-photos=$key~$path&oc-failed=size",
            PostPhotoPaths.returnUrl("https://site.example/new#old", key, listOf(path), listOf(Failure.SIZE)),
        )
    }

    @Test
    fun `failed uploads are classified by status and error code`() {
        // Casts to Failed, so a Done answer fails the test with a cast error.
        fun failure(status: Int, body: String = "{}") = (PostPhotoPaths.readUpload(http(status, body)) as Upload.Failed).failure
        // A 429 carrying the pending-limit code is LIMIT, and without it RATE. A 403 carrying the
        // disabled code is OFF, and 415 is TYPE.
        assertEquals(Failure.LIMIT, failure(429, """{"error":"IMAGE_PENDING_LIMIT"}"""))
        assertEquals(Failure.RATE, failure(429))
        assertEquals(Failure.OFF, failure(403, """{"error":"APP_IMAGES_DISABLED"}"""))
        assertEquals(Failure.TYPE, failure(415))
        // A 200 whose url lies outside the expected upload path is classed NET. A flat url of the
        // right shape is Done.
        assertEquals(Failure.NET, failure(200, """{"url":"/api/uploads/elsewhere.webp"}"""))
        assertEquals(Upload.Done(path), PostPhotoPaths.readUpload(http(200, """{"url":"$path"}""")))
        assertEquals(Upload.Failed(Failure.NET), PostPhotoPaths.readUpload(SyncAnswer.Unreachable(UnreachableReason.TIMEOUT)))
        // A SIZE failure does not stop the queue, so the later photos are still uploaded.
        assertEquals(false, PostPhotoPaths.stopsQueue(Failure.SIZE))
    }
}
