/*
 * Holds one setting row: an account id, a key and its value.
 */
package com.talsatix.shared.store.db

public data class Setting(
  public val account_id: String,
  public val setting_key: String,
  public val setting_value: String,
)
