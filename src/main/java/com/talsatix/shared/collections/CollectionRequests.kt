package com.talsatix.shared.collections

import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.pathSegment

const val COLLECTIONS_HUB_KEY = "collections.hub"

/**
 * The key uses the slug as given. Slugs that differ only in case get separate keys but request the
 * same lowercased path.
 */
fun collectionKey(slug: String) = "collection.$slug"

fun collectionsHubRequest(etag: String?): SyncRequest = catalogGet("/api/v2/collections/hub/page", etag)

/** The detail request for [slug], or null when it is not a catalog slug. */
fun collectionPageRequest(
    slug: String,
    etag: String?,
): SyncRequest? {
    if (!isCatalogSlug(slug)) return null
    return catalogGet("/api/v2/collections/${pathSegment(slug.lowercase())}/page", etag)
}
