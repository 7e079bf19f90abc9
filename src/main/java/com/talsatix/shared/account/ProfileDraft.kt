package com.talsatix.shared.account

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.JsonBody
import com.talsatix.shared.sync.SyncRequest

/**
 * In-progress profile edits over the original account. Every derived fact
 * (what changed, is Save allowed) is computed from the inputs, never stored
 * as its own state.
 */
data class ProfileDraft(
    val original: Profile,
    val edits: Map<ProfileField, String> = emptyMap(),
) {
    /**
     * An edit back to the account's value stays in edits, but changed() leaves it out.
     */
    fun with(
        field: ProfileField,
        text: String,
    ): ProfileDraft = copy(edits = edits + (field to text))

    /** The current input for [field]: the edit, or the account's value. */
    fun value(field: ProfileField): String = edits[field] ?: original.value(field)

    /** Fields whose trimmed value differs from the account's. */
    fun changed(): Map<ProfileField, String> =
        edits.mapValues { (_, text) ->
            text.trim()
        }.filter { (field, text) ->
            text != original.value(field).trim()
        }

    /**
     * Checks the raw input, spaces included, not the trimmed value changed() compares.
     */
    fun problem(field: ProfileField): FieldProblem? = ProfileRules.problem(field, value(field))

    /** Save is live only when something changed, every changed field is
     *  valid, and a changed username is not empty. */
    fun canSave(): Boolean {
        val diff = changed()
        if (diff.isEmpty()) return false
        // Rules run on the untrimmed input, but emptiness is judged after trimming: a username of
        // "  " is blocked even if ProfileRules accepts it.
        return diff.keys.all { problem(it) == null } && (!diff.containsKey(ProfileField.USERNAME) || diff[ProfileField.USERNAME]!!.isNotEmpty())
    }

    /** The PATCH for the changed fields, or null when there is nothing to send. */
    fun request(account: AccountId): SyncRequest? {
        val diff = changed()
        // Null rather than an empty PATCH when every edit trims back to the account's value.
        if (diff.isEmpty()) return null
        return SyncRequest(
            account = account,
            method = "PATCH",
            path = "/api/v2/user/profile",
            // Fields in the enum's declaration order.
            jsonBody = JsonBody.obj(
                *ProfileField.entries.filter { diff.containsKey(it) }.map { field ->
                    jsonKey(field) to diff.getValue(field)
                }.toTypedArray(),
            ),
            null,
            authenticated = true,
        )
    }

    /**
     * The JSON property name each field is sent under.
     */
    private fun jsonKey(field: ProfileField): String =
        when (field) {
            ProfileField.NAME -> "name"
            ProfileField.USERNAME -> "username"
            ProfileField.BIO -> "bio"
            ProfileField.LOCATION -> "location"
            ProfileField.WEBSITE -> "website"
        }
}
