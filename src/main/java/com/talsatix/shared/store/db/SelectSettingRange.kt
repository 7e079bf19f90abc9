/*
 * Holds one setting key and value pair returned by a query.
 */
package com.talsatix.shared.store.db

public data class SelectSettingRange(
  public val setting_key: String,
  public val setting_value: String,
)
