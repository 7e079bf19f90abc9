package com.talsatix.shared.account

/** The wire object a toggle lives in. */
enum class SettingsSection(val wire: String) {
    PRIVACY("privacy"),
    /**
     * The wire name "notifications" differs from the enum name ALERTS.
     */
    ALERTS("notifications"),
}
