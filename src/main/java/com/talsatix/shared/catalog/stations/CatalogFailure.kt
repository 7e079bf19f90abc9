package com.talsatix.shared.catalog.stations

/**
 * The ways a catalogue sync can fail.
 */
enum class CatalogFailure { REFUSED, NETWORK, HTTP, DEADLINE, BAD_MANIFEST, BAD_FILE, UNSUPPORTED_SCHEMA, STORAGE }
