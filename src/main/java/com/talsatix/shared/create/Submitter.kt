package com.talsatix.shared.create

/** Who's suggesting. */
data class Submitter(val name: String, val email: String)
