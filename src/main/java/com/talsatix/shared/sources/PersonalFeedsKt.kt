@file:JvmName("PersonalFeedsKt")

package com.talsatix.shared.sources

/** Prefix that marks a personal feed's id. */
const val PERSONAL_PREFIX = "pf:"

/** True when [id] carries [PERSONAL_PREFIX]. */
fun isPersonalId(id: String) = id.startsWith(PERSONAL_PREFIX)
