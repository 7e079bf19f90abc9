package com.talsatix.shared.store.db

/**
 * One row of the per-account auto-download "seen" set, keyed by (account, item).
 * `podcast_id` lets seen items be pruned per show.
 */
public data class Auto_download_seen(
    public val account_id: String,
    public val item_id: String,
    public val podcast_id: String,
    public val seen_at_ms: Long,
)
