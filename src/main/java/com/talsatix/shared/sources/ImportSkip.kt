package com.talsatix.shared.sources

/**
 * One source feed the import skipped, with the reason.
 */
class ImportSkip(val title: String, val reason: String)
