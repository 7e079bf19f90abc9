package com.talsatix.shared.sources

/** Summary of an import tally. */
class ImportSummary(
    val followed: Int,
    val alreadyFollowed: Int,
    val addedPrivate: Int,
    val duplicates: Int,
    val skipped: List<ImportSkip>,
)
