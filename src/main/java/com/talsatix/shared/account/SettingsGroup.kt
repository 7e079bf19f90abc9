package com.talsatix.shared.account

/** Where the switch sits: the profile or listening cards list, or the alerts list. */
enum class SettingsGroup { PROFILE, CARDS, ALERTS }
