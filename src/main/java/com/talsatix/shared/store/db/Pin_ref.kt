/*
 * One pin_ref row: account, kind and record id, all non-null strings.
 */
package com.talsatix.shared.store.db

data class Pin_ref(
    val account_id: String,
    val kind: String,
    val record_id: String,
)
