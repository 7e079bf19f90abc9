package com.talsatix.shared.catalog

/** Outcome of one fetch. */
enum class FetchOutcome { OK, NOT_MODIFIED, DOWN, REFUSED }
