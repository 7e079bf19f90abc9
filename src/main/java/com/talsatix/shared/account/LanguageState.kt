package com.talsatix.shared.account

/** The account's preferred language and the language actually in effect. */
data class LanguageState(
    val preferred: String?,
    val effective: String?,
)
