package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId

/**
 * Applies a listening snapshot by invalidating the matching LOCAL playback
 * projections — nothing more.
 *
 *   saved/bookmarks -> [savedSynced],
 *   show_prefs      -> [showPrefsInvalidate] for the account,
 *   queue           -> [queueAdopt].
 *
 * The device account and an empty part set are ignored.
 */
class ListeningApply(
    private val savedSynced: () -> Unit,
    private val showPrefsInvalidate: (AccountId) -> Unit,
    private val queueAdopt: () -> Unit,
) {
    fun apply(account: AccountId, parts: Set<ListeningPart>) {
        // The device account has no synced listening state, so nothing is invalidated for it.
        if (account == AccountId.DEVICE || parts.isEmpty()) return
        // SAVED and BOOKMARKS share one callback, which runs once even when both are present.
        if (parts.contains(ListeningPart.SAVED) || parts.contains(ListeningPart.BOOKMARKS)) {
            savedSynced()
        }
        if (parts.contains(ListeningPart.SHOW_PREFS)) showPrefsInvalidate(account)
        if (parts.contains(ListeningPart.QUEUE)) queueAdopt()
    }
}
