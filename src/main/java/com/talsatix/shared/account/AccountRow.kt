/*
 * Lists the account management rows and the group each belongs to; AccountRows.rows filters these
 * entries by group, so declaration order here is the row order within each group.
 */
package com.talsatix.shared.account

/** The account management rows, each carrying its group. */
enum class AccountRow(val group: AccountGroup) {
    NAME(AccountGroup.PROFILE),
    USERNAME(AccountGroup.PROFILE),
    BIO(AccountGroup.PROFILE),
    LOCATION(AccountGroup.PROFILE),
    WEBSITE(AccountGroup.PROFILE),
    /**
     * The two PREFERENCES rows both route to RowAction.Preferences in AccountRows.action.
     */
    PRIVACY(AccountGroup.PREFERENCES),
    EMAIL_LANGUAGE(AccountGroup.PREFERENCES),
    DEVICES(AccountGroup.DEVICES),
    PASSWORD(AccountGroup.SECURITY),
    EMAIL(AccountGroup.SECURITY),
    DELETE(AccountGroup.SECURITY),
}
