package com.talsatix.shared.account

/** One settings row's structure. */
data class SettingDef(
    val key: String,
    val section: SettingsSection,
    val group: SettingsGroup,
    val fallback: Boolean,
)
