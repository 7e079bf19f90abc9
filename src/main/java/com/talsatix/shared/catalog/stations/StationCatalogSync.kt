package com.talsatix.shared.catalog.stations

import kotlin.text.Regex

private const val MAX_PAGES = 200

private const val PAGE_LIMIT = 2000

// 30 days
private const val BASE_MAX_AGE_MS = 2_592_000_000L

private const val INSERT_BATCH = 2_000

/**
 * The manifest is capped at 64 KiB.
 */
private const val MANIFEST_BYTES = 65_536

private const val MANIFEST_TIMEOUT_MS = 10_000

/**
 * A snapshot is capped at 32 MiB.
 */
private const val SNAPSHOT_BYTES = 33_554_432

private const val SNAPSHOT_TIMEOUT_MS = 120_000

/**
 * Each delta page is capped at 8 MiB.
 */
private const val PAGE_BYTES = 8_388_608

private const val PAGE_TIMEOUT_MS = 20_000

/** Accepted shape of a snapshot path on the origin. */
internal val SNAPSHOT_URL =
    Regex("^/api/v2/catalog/stations/snapshot/s[0-9]{1,3}-[0-9]{12}-[0-9a-f]{8}\\.ndjson\\.gz$")

/** Accepted shape of a delta cursor: numeric position, dash, short token. */
internal val CURSOR = Regex("^[0-9]{1,15}-[A-Za-z0-9_-]{0,64}$")
