package com.talsatix.shared.account

/** The groups the account rows are split into. */
enum class AccountGroup { PROFILE, PREFERENCES, DEVICES, SECURITY }
