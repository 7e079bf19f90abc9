package com.talsatix.shared.library

import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.bookPageRequest
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.catalog.registerStationLogo
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.station.isStationSlug
import com.talsatix.shared.station.stationPageRequest
import com.talsatix.shared.store.LibraryRowEntry
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.SeenRecord
import com.talsatix.shared.sync.SyncRequest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

// ─────────────────────────────── LibraryRows ───────────────────────────────
// Builds and reads library seen-records. The per-kind JSON payload shape is
// defined only here.
//
// Payload v1 shape: {"row":1,"slug","subtitle","artwork"} plus "stream" for
// RadioBrowser stations. Payloads without "row":1 are treated as unversioned.

const val FILL_BATCH = 20

/**
 * Every row record leaves feedUrl null and writes the v1 payload. A null slug, subtitle or artwork
 * is stored as JSON null, which rowOf reads back as null.
 */
private fun rowRecord(kind: RecordKind, id: String, title: String, origin: String?, slug: String?, subtitle: String?, artwork: String?): SeenRecord = SeenRecord(
    kind,
    id,
    parentId = null,
    title = title,
    originUrl = origin,
    payload = buildJsonObject {
        // rowOf drops the whole payload unless "row" is the number 1. Without this marker,
        // subtitle, artwork and the payload slug are lost on read.
        put("row", 1)
        put("slug", slug)
        put("subtitle", subtitle)
        put("artwork", artwork)
    }.toString(),
)

// RadioBrowser ids get a record that carries the stream in the payload;
// other stations keep their slug and use the stream URL as origin.
fun stationRecord(s: CatalogStation): SeenRecord = if (isRbLocalId(s.id)) rbStationRecord(s.id, s.name, s.streamUrl, s.genre ?: s.city, s.logo) else rowRecord(RecordKind.STATION, s.id, s.name, s.streamUrl, s.slug, s.genre ?: s.city, s.logo)

// RadioBrowser station: keyed by the rb: id, empty slug, stream stored in the
// payload so the row can play from the library.
private fun rbStationRecord(id: String, name: String, stream: String?, subtitle: String?, artwork: String?): SeenRecord = SeenRecord(
    RecordKind.STATION,
    id,
    parentId = null,
    title = name,
    originUrl = stream,
    payload = buildJsonObject {
        put("row", 1)
        // An empty slug counts as blank, so visibleRows hides this row unless it is local-only.
        put("slug", "")
        put("subtitle", subtitle)
        put("artwork", artwork)
        // rowOf reads the stream only from the payload, never from origin, so the stream is
        // written to both.
        put("stream", stream)
    }.toString(),
)

/** Station seen-record from an explicit id, slug, name and logo. */
fun stationRecordOf(id: String, slug: String, name: String, logo: String?): SeenRecord = rowRecord(RecordKind.STATION, id, name, null, slug, null, logo)

/**
 * The station id a live RADIO item carries after its wire prefix ("radio:"),
 * or null when the item is not a radio item or the id is empty.
 */
fun liveStationId(item: PlayableItem): String? {
    if (item.kind != PlayableKind.RADIO) return null
    // For "radio:abc" this yields "abc". A bare "radio:" or an id with another prefix yields null.
    val prefix = "${item.kind.wire}:"
    return item.id.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)?.takeIf { it.isNotEmpty() }
}

/**
 * Seen-record for the station behind a live radio item. RadioBrowser ids
 * carry their stream in the payload; other stations need a non-empty slug,
 * otherwise nothing is captured.
 */
fun liveStationRecord(item: PlayableItem): SeenRecord? {
    val id = liveStationId(item) ?: return null
    // RadioBrowser ids are checked before the slug, so they are captured even without one.
    if (isRbLocalId(id)) return rbStationRecord(id, item.title, item.source.href, item.subtitle, item.artwork)
    // An empty slug is treated the same as no slug.
    val slug = item.stationSlug?.takeIf { it.isNotEmpty() }
    if (slug != null) return rowRecord(RecordKind.STATION, id, item.title, item.source.href, slug, item.subtitle, item.artwork)
    // No slug: only an rb: id would be captured, with an empty slug.
    return if (isRbLocalId(id)) rowRecord(RecordKind.STATION, id, item.title, item.source.href, "", item.subtitle, item.artwork) else null
}

/** Show/podcast entity seen-record (payload v1, like stations). */
fun showRecord(p: CatalogPodcast): SeenRecord = rowRecord(RecordKind.SHOW, p.id, p.title, null, p.slug, p.author, p.image)

/** Seen-record of any kind from a resolved catalog slug. */
fun entityRecordOf(kind: RecordKind, id: String, slug: String, title: String, subtitle: String?, artwork: String?): SeenRecord = rowRecord(kind, id, title, null, slug, subtitle, artwork)

/** Book seen-record (payload v1, like stations/shows). */
fun bookRecord(b: BookPage): SeenRecord = rowRecord(RecordKind.BOOK, b.id, b.title, null, b.slug, b.author, b.cover)

/**
 * Only JSON strings count. Numbers, booleans and JSON null all give null.
 */
private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/**
 * A persisted row → the visible LibraryRow. Unparseable or unversioned
 * payloads keep the row's identity with null subtitle, artwork and stream.
 */
fun rowOf(e: LibraryRowEntry): LibraryRow {
    // A null payload is parsed as "", which throws and becomes null. Any non-object or non-v1
    // payload also becomes null.
    val payload = ((try { Json.parseToJsonElement(e.payload ?: "") } catch (ex: Exception) { null }) as? JsonObject)
        ?.takeIf { (it["row"] as? JsonPrimitive)?.intOrNull == 1 }
    // The entry's own slug wins over the one in the payload.
    val slug = e.slug ?: payload?.text("slug")
    val artwork = payload?.text("artwork")
    // Station rows register their logo for the slug.
    if (e.kind == RecordKind.STATION) registerStationLogo(artwork, slug)
    return LibraryRow(
        kind = e.kind,
        id = e.id,
        slug = slug,
        title = e.title,
        subtitle = payload?.text("subtitle"),
        artwork = artwork,
        stream = payload?.text("stream"),
    )
}

/**
 * The catalog request that fills a row of this kind, or null when the slug
 * is not usable for that kind or the kind has no fill.
 */
fun fillRequest(kind: RecordKind, slug: String): SyncRequest? = when (kind) {
    // Station and book slugs are checked against their kind. Show slugs are passed through
    // unchecked.
    RecordKind.STATION -> if (isStationSlug(slug)) stationPageRequest(slug, etag = null) else null
    RecordKind.SHOW -> showPageRequest(slug, page = 1)
    RecordKind.BOOK -> if (isCatalogSlug(slug)) bookPageRequest(slug) else null
    else -> null // no catalog fill is wired for this kind
}

/**
 * Parses a fill response for the given kind into a seen-record, mirroring
 * [fillRequest]. Returns null when the body does not parse or the parsed
 * record's id differs from [id].
 */
fun fillRecord(kind: RecordKind, id: String, body: String, origin: String): SeenRecord? =
    when (kind) {
        // The id check below turns a response for a different entity into null, so no record is
        // built under the wrong id. An rb: station parsed here gets the stream-carrying record
        // through stationRecord.
        RecordKind.STATION -> parseStationPage(body, origin)?.station?.let { stationRecord(it) }
        RecordKind.SHOW -> parseShowPage(body, origin)?.show?.podcast?.let { showRecord(it) }
        RecordKind.BOOK -> parseBookPage(body, origin)?.let { bookRecord(it) }
        else -> null
    }?.takeIf { it.id == id }

/** A row's gone-set key: the kind name and the id. */
fun goneKey(kind: RecordKind, id: String): String = "${kind.name}:$id"

/**
 * The visible rows for a list: rows without a slug are hidden unless they
 * are local-only, and rows whose key is in [gone] are hidden too.
 */
fun visibleRows(entries: List<LibraryRowEntry>, gone: Set<String> = emptySet()): List<LibraryRow> = entries
    .map { rowOf(it) }
    .filter { row ->
        val hasSlug = !row.slug.isNullOrBlank()
        (hasSlug || row.localOnly) && goneKey(row.kind, row.id) !in gone
    }

/** A fill says the row is gone when it was refused with HTTP 404. */
fun fillSaysGone(outcome: FetchOutcome, status: Int?): Boolean = outcome == FetchOutcome.REFUSED && status == 404
