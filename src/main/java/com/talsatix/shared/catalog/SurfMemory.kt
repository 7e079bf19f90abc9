package com.talsatix.shared.catalog

import com.talsatix.shared.taste.DeviceTaste
import com.talsatix.shared.taste.TASTE_ID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Memoria entre sesiones del surf.
 *  - shown: páginas ya vistas.
 *  - nope: ids descartados, persistentes entre sesiones.
 */

data class SurfMemory(val shown: List<Shown>, val nope: List<String>)

/**
 * Memoria de la superficie Común entre reinicios (`{ v:1, shown:[id,atMs][], nope:[id] }`).
 * Cadena JSON cruda en el setting `surf.memory.v1`.
 */
const val SURF_MEMORY_SETTING = "surf.memory.v1"

val EMPTY_SURF_MEMORY = SurfMemory(emptyList(), emptyList())

/** Codifica a JSON (`{"v":1,"shown":[[id,atMs]…],"nope":[id…]}`). */
fun encodeSurfMemory(m: SurfMemory): String = buildJsonObject {
    put("v", 1)
    put("shown", buildJsonArray { m.shown.forEach { s -> add(buildJsonArray { add(JsonPrimitive(s.id)); add(JsonPrimitive(s.atMs)) }) } })
    put("nope", buildJsonArray { m.nope.forEach { add(JsonPrimitive(it)) } })
}.toString()

/**
 * Parsea tolerando entrada mala o de versión ajena (solo `v == 1`) → memoria vacía. Filtra ids
 * que no son Taste-ID (reusa [TASTE_ID]) y coge como mucho los últimos [MAX_SHOWN] shown
 * (orden cronológico) y [MAX_MEMORY_NOPE] nope.
 */
fun decodeSurfMemory(text: String?): SurfMemory {
    if (text.isNullOrBlank()) return EMPTY_SURF_MEMORY
    val root = try {
        Json.parseToJsonElement(text) as? JsonObject
    } catch (e: Exception) {
        null
    } ?: return EMPTY_SURF_MEMORY
    if ((root["v"] as? JsonPrimitive)?.content != "1") return EMPTY_SURF_MEMORY

    val shown = LinkedHashMap<String, Long>()
    for (el in (root["shown"] as? JsonArray).orEmpty()) {
        val tuple = el as? JsonArray ?: continue
        val id = (tuple.getOrNull(0) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
        // The timestamp must be a JSON number; a quoted number such as "5" drops the whole tuple.
        val atMs = (tuple.getOrNull(1) as? JsonPrimitive)?.takeIf { !it.isString }
            ?.content?.toLongOrNull() ?: continue
        if (!TASTE_ID.matches(id) || atMs < 0) continue
        // Removing before re-inserting moves a repeated id to the end, so the last occurrence wins
        // both position and timestamp. A plain put would keep the first position.
        shown.remove(id)
        shown[id] = atMs
    }
    val nope = LinkedHashSet<String>()
    for (el in (root["nope"] as? JsonArray).orEmpty()) {
        val id = (el as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
        if (!TASTE_ID.matches(id)) continue
        nope.remove(id)
        nope.add(id)
    }
    // The cap is applied after dedupe, so it keeps the newest distinct ids.
    return SurfMemory(
        shown = shown.entries.map { Shown(it.key, it.value) }.takeLast(MAX_SHOWN),
        nope = nope.toList().takeLast(MAX_MEMORY_NOPE),
    )
}

/** Marca un id servido ahora (dedupe por id, cola MRU acotada a [MAX_SHOWN]). */
fun recordShown(m: SurfMemory, id: String, now: Long): SurfMemory {
    if (!TASTE_ID.matches(id)) return m
    // Filtering first moves an existing id to the tail with the new timestamp, instead of adding a
    // duplicate.
    return m.copy(shown = m.shown.filter { it.id != id }.plus(Shown(id, now)).takeLast(MAX_SHOWN))
}

/** Añade un NOPE (dedupe, cola acotada a [MAX_MEMORY_NOPE]). */
fun addNope(m: SurfMemory, id: String): SurfMemory {
    if (!TASTE_ID.matches(id)) return m
    return m.copy(nope = m.nope.filter { it != id }.plus(id).takeLast(MAX_MEMORY_NOPE))
}

/** Saca un id de los NOPE. */
fun removeNope(m: SurfMemory, id: String): SurfMemory =
    if (id in m.nope) m.copy(nope = m.nope - id) else m

/** Shown aún vivos a [now] (dentro de la ventana TTL de 14 días). */
fun liveShown(m: SurfMemory, now: Long): List<Shown> =
    m.shown.filter { now - it.atMs < SHOWN_TTL_MS }

/** NOPE derivados del taste (estaciones con w<0). */
fun tasteNopes(taste: DeviceTaste): List<String> =
    taste.stations.filter { it.w < 0 }.map { it.id }

/**
 * Listas que gobiernan la superficie Común, derivadas del estado de la sesión + memoria +
 * respaldo de Gustos. [revisit] ignora los shown (Repasar = como no servidas) pero respeta
 * feedback (nope) y taste. La lista de exclusión se recorta a los primeros 100 ids (más
 * recientes primero); los nope se limitan a los 50 más recientes.
 */
fun surfLists(
    memory: SurfMemory,
    taste: DeviceTaste,
    feedIds: List<String>,
    sessionLiked: List<String>,
    sessionNope: List<String>,
    now: Long,
    revisit: Boolean = false,
): SurfLists {
    // Unifica nope en orden de prioridad ASCENDENTE: taste < persistente < sesión → los últimos
    // son los más recientes. Se toman los 50 más recientes; los mayores pasan a la exclusión.
    val combined = LinkedHashSet<String>()
    // Later sources win position on duplicates, so a session NOPE counts as newer than the same id
    // from taste.
    for (id in tasteNopes(taste) + memory.nope + sessionNope) {
        combined.remove(id)
        combined.add(id)
    }
    val all = combined.toList()
    val nopes = all.takeLast(MAX_NOPE)
    // With 60 unique nopes, the first 10 land here, newest first.
    val driftedOut = all.dropLast(nopes.size).asReversed()  // del más nuevo al más viejo

    // This keeps the last 10 entries, reversed.
    val cookedLiked = sessionLiked.takeLast(MAX_LIKED).asReversed() // más recientes primero
    val shownIds = if (revisit) emptyList() else liveShown(memory, now).map { it.id }.asReversed()
    // Orden de cocina (más recientes primero); lo que está en nope queda fuera.
    val exclude = LinkedHashSet<String>()
    for (id in driftedOut + cookedLiked + feedIds.asReversed() + shownIds) {
        if (id !in nopes) exclude.add(id)
    }
    // All combined nopes are skipped, including those beyond the 50.
    val skip = HashSet<String>(feedIds).apply { addAll(combined); addAll(shownIds) }
    // The cap keeps insertion order, so drifted-out nopes take the first slots.
    return SurfLists(exclude.toList().take(MAX_EXCLUDE), nopes, skip)
}
