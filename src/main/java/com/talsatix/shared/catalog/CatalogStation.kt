package com.talsatix.shared.catalog

/**
 * One catalog station. [canonicalPath] is the server-built deep link; it and all
 * fields after it are optional.
 */
data class CatalogStation(
    val id: String,
    val slug: String,
    val name: String,
    val canonicalPath: String? = null,
    val logo: String? = null,
    val streamUrl: String? = null,
    val codec: String? = null,
    val genre: String? = null,
    val city: String? = null,
    val country: String? = null,
    val imp: String? = null,
)
