@file:JvmName("ClipListKt")

package com.talsatix.shared.clip

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.text
import com.talsatix.shared.catalog.whole
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.OutboxRequests
import com.talsatix.shared.sync.SyncRequest

/** The screen name for the clip list. */
const val CLIPS_SCREEN = "library.clips"

/**
 * Decodes a `GET /me/soundbites` page into profile rows. Only `ready` rows are kept; a row
 * without a well-formed ClipCode or a title is skipped.
 */
fun parseClipList(body: String, origin: String): ClipList? {
    val root = catalogData(body) ?: return null
    // A row that fails a check is dropped without failing the page. An unreadable body returns
    // null.
    val items = root.rows("items").mapNotNull { item ->
        if (item.text("status") != "ready") return@mapNotNull null
        val code = item.text("code")?.takeIf(::isClipCode) ?: return@mapNotNull null
        val media = item.obj("media")
        val parent = media?.obj("parent")
        // The title falls back to the quote, then the media title.
        val title = item.text("title")
            ?: item.text("quote")
            ?: media?.text("title")
            ?: return@mapNotNull null
        ClipRow(
            code = code,
            title = title,
            source = parent?.text("title"),
            lengthMs = item.whole("durationMs")?.coerceAtLeast(0) ?: 0,
            artwork = catalogArtwork(parent?.text("artworkUrl"), origin),
        )
    }
    // A missing nextCursor stays null. Passed back to clipListRequest, null would ask for the
    // first page again rather than a next one.
    return ClipList(items, root.text("nextCursor"))
}

/** The first page, or the next one when the response handed a [cursor] back. */
fun clipListRequest(account: AccountId, cursor: String?): SyncRequest {
    val path = if (cursor == null) {
        "/api/v2/me/soundbites"
    } else {
        // The cursor is encoded before it joins the query.
        "/api/v2/me/soundbites?cursor=${OutboxRequests.segment(cursor)}"
    }
    return SyncRequest(account, "GET", path, null, null, true)
}
