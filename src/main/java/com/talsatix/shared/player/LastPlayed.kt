package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId

/**
 * The last-played snapshot decoded from [LAST_PLAYED_KEY]. [account] is the account that owned the item —
 * null when none was stored, and always null for a v1 snapshot, which carries no account.
 */
data class LastPlayed(val item: PlayableItem, val account: AccountId?)
