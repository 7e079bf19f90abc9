/*
 * Turns catalog JSON bodies into the collections hub and collection page models. Both entry points
 * return null when catalogData yields nothing. Each row is then mapped by card or item, and rows
 * missing required text fields are dropped without failing the whole parse. Item parsing registers
 * station logos as a side effect.
 */
package com.talsatix.shared.collections

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.plain
import com.talsatix.shared.catalog.registerStationLogo
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.stationLogo
import com.talsatix.shared.catalog.text
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.screenForSitePath
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Caps the item rows read from one collection page; the hub's card list has no cap.
 */
private const val MAX_ITEMS = 200

/**
 * Returns null when id, slug or name is absent. A missing itemCount becomes 0 and a negative count
 * is raised to 0, so -3 gives 0. A missing collectionType defaults to "station".
 */
private fun card(o: JsonObject, origin: String): CollectionCard? {
    val id = o.text("id") ?: return null
    val slug = o.text("slug") ?: return null
    val name = o.text("name") ?: return null
    return CollectionCard(
        id = id,
        slug = slug,
        name = name,
        description = o.plain("description"),
        cover = catalogArtwork(o.text("coverImageUrl"), origin),
        type = o.text("collectionType") ?: "station",
        itemCount = (o.int("itemCount") ?: 0).coerceAtLeast(0),
        owner = o.obj("owner")?.text("name"),
        // Only a non-string JSON boolean counts; anything else is false.
        featured = (o["isFeatured"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false,
        ownerAvatar = catalogArtwork(o.obj("owner")?.text("avatarUrl"), origin),
    )
}

private fun item(o: JsonObject, origin: String): CollectionItem? {
    val id = o.text("id") ?: return null
    val type = o.text("itemType") ?: return null
    val art =
        if (type == "station") {
            stationLogo(o.text("imageUrl"), null, origin)
        } else {
            catalogArtwork(o.text("imageUrl"), origin)
        }
    val target = o.text("href")?.let(::screenForSitePath)

    // A station item's resolved logo is registered under the slug its row plays, if any.
    // A non-station item never registers it.
    if (type == "station") {
        registerStationLogo(art, (target as? Screen.PlayStation)?.slug, origin)
    }
    // name is checked only here, after registerStationLogo, so a station row without a name still
    // registers its logo before being dropped.
    return CollectionItem(
        id = id,
        type = type,
        name = o.text("name") ?: return null,
        subtitle = o.text("subtitle"),
        image = art,
        note = o.plain("curatorNote"),
        target = target,
    )
}

fun parseCollectionsHub(
    body: String,
    origin: String,
): CollectionsHub? {
    val d = catalogData(body) ?: return null
    // Rows that are not JSON objects are left out by rows(); object rows missing required fields
    // are dropped.
    return CollectionsHub(d.rows("collections").mapNotNull { card(it, origin) })
}

fun parseCollectionPage(
    body: String,
    origin: String,
): CollectionPage? {
    val d = catalogData(body) ?: return null
    // A missing collection object, or one that fails card's checks, makes the whole page null.
    val meta = d.obj("collection")?.let { card(it, origin) } ?: return null
    // At most MAX_ITEMS rows are parsed.
    return CollectionPage(meta, d.rows("items").take(MAX_ITEMS).mapNotNull { item(it, origin) })
}
