package com.talsatix.shared.account

/** Routing per row and the rows of each group. */
object AccountRows {
    /** The site path the security rows open. */
    const val SECURITY_PATH: String = "/profile/settings?tab=account"

    /** The row's route. */
    fun action(row: AccountRow): RowAction = when (row) {
        // This when is exhaustive, so a new AccountRow fails to compile until it is routed here.
        AccountRow.NAME -> RowAction.Edit(ProfileField.NAME)
        AccountRow.USERNAME -> RowAction.Edit(ProfileField.USERNAME)
        AccountRow.BIO -> RowAction.Edit(ProfileField.BIO)
        AccountRow.LOCATION -> RowAction.Edit(ProfileField.LOCATION)
        AccountRow.WEBSITE -> RowAction.Edit(ProfileField.WEBSITE)
        AccountRow.PRIVACY, AccountRow.EMAIL_LANGUAGE -> RowAction.Preferences
        AccountRow.DEVICES -> RowAction.Devices
        // All three security rows open the same site path, and none maps to a ProfileField edit.
        AccountRow.PASSWORD, AccountRow.EMAIL, AccountRow.DELETE -> RowAction.Site(SECURITY_PATH)
    }

    /** The rows of one group, in declaration order. */
    fun rows(group: AccountGroup): List<AccountRow> = AccountRow.entries.filter { it.group == group }
}
