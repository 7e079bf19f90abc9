/*
 * Exposes the account's nullable fields as plain strings per editable field, with null read as
 * empty, so drafts compare and validate edits against text.
 */
package com.talsatix.shared.account

/** The shown account; what the profile screen edits. */
data class Profile(
    val username: String?,
    val name: String?,
    val bio: String?,
    val avatarUrl: String?,
    val location: String?,
    val website: String?,
    val joinedAt: String?,
) {
    /**
     * The `when` names every ProfileField, so a new entry needs a branch here and in
     * ProfileDraft.jsonKey.
     */
    fun value(field: ProfileField): String = when (field) {
        ProfileField.NAME -> name ?: ""
        ProfileField.USERNAME -> username ?: ""
        ProfileField.BIO -> bio ?: ""
        ProfileField.LOCATION -> location ?: ""
        ProfileField.WEBSITE -> website ?: ""
    }
}
