package com.talsatix.shared.account

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest

/** `GET /api/v2/user/profile/page` for [account], sent authenticated. */
fun profileReadRequest(account: AccountId): SyncRequest =
    SyncRequest(account, "GET", "/api/v2/user/profile/page", null, null, true)

/** `DELETE /api/v2/user/avatar` for [account], sent authenticated. */
fun avatarRemoveRequest(account: AccountId): SyncRequest =
    SyncRequest(account, "DELETE", "/api/v2/user/avatar", null, null, true)

/**
 * Maps every answer to an outcome a screen can show.
 *
 * A 403 is only "not available" when it carries the `DEVICE_TOKEN_SCOPE`
 * code; every other 403 reads as a failure.
 */
fun accountOutcome(answer: SyncAnswer): AccountOutcome = when (answer) {
    // A dropped connection is an unknown result, not a failed one.
    is SyncAnswer.Unreachable -> AccountOutcome.Offline
    is SyncAnswer.Http -> {
        // Parsed once for all statuses. It is null when the body is unreadable or has no string
        // `error`, so each coded branch falls to its default.
        val errorCode = ProfileWire.errorCode(answer.body)
        when (answer.status) {
            // 200 carries the committed identity; 204 has no body.
            200 -> AccountOutcome.Done(ProfileWire.decodeIdentity(answer.body))
            204 -> AccountOutcome.Done(null)
            400 -> AccountOutcome.Invalid
            403 -> if (errorCode == "DEVICE_TOKEN_SCOPE") {
                AccountOutcome.NotAvailable
            } else {
                AccountOutcome.Failed
            }
            // A missing endpoint or a refused method means the feature is not offered, the same as
            // the scoped 403.
            404, 405 -> AccountOutcome.NotAvailable
            // A 409 with an unknown or absent code is a plain failure, not a conflict.
            409 -> when (errorCode) {
                "username_taken" -> AccountOutcome.Taken
                "write_conflict" -> AccountOutcome.Conflict
                else -> AccountOutcome.Failed
            }
            413 -> AccountOutcome.TooLarge
            415 -> AccountOutcome.Unsupported
            // Any 422 without this code, including one with an unreadable body, is an invalid
            // value.
            422 -> if (errorCode == "username_unavailable") {
                AccountOutcome.Unavailable
            } else {
                AccountOutcome.Invalid
            }
            // Cooldown carries `nextChangeAt`, which is null when the body lacks it. The
            // Retry-After header is ignored on this path.
            429 -> if (errorCode == "USERNAME_COOLDOWN") {
                AccountOutcome.Cooldown(ProfileWire.nextChangeAt(answer.body))
            } else {
                // Rate limited: pass on the Retry-After seconds when readable.
                AccountOutcome.Limited(answer.retryAfter?.trim()?.toIntOrNull())
            }
            in 500..599 -> AccountOutcome.Paused
            else -> AccountOutcome.Failed
        }
    }
}
