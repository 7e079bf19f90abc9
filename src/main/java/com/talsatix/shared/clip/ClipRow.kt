package com.talsatix.shared.clip

// A recently played clip row.
data class ClipRow(val code: String, val title: String, val source: String?, val lengthMs: Long, val artwork: String?)
