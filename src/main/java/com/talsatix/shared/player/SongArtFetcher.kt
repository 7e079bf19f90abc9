package com.talsatix.shared.player

import com.talsatix.shared.player.songart.CachedArt
import com.talsatix.shared.player.songart.SongArtCache
import com.talsatix.shared.sources.DeezerDirect
import com.talsatix.shared.sources.DirectArt
import com.talsatix.shared.station.isStationId
import com.talsatix.shared.station.parseStationLive
import com.talsatix.shared.station.stationLiveRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport

import java.util.concurrent.Executor

/**
 * Portada de la canción al aire, con fallbacks:
 *  1º servidor: la vista en vivo de la estación → onAir, si coincide
 *     con la línea del stream.
 *  2º directo: Deezer desde el teléfono, solo con artista y título,
 *     y nunca si el 1º ya trajo algo.
 * Solo se corre para estaciones (watch lo exige isStationId).
 * LOS REINTENTOS: tres re-consultas más a la estación (tras 6/15/30 s).
 */
class SongArtFetcher(
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    /** Planificador inyectable; devuelve la cancelación. */
    private val schedule: (delayMs: Long, run: Runnable) -> (() -> Unit),
    /** Portada elegida (null la borra). */
    private val onCover: (String?) -> Unit,
    private val log: (String) -> Unit,
    /** Origin that relative artwork in the station's live view resolves against (the API origin). */
    private val origin: String = "https://stations.example",
) {
    /** Canal directo opcional + su caché local. */
    var direct: DeezerDirect? = null
    internal var cache: SongArtCache? = null

    /** Se llama con la línea cuando el servidor trae portada para un par
     *  pendiente. */
    var onConfirmed: (String) -> Unit = {}

    private var key: String? = null
    private var ticket = 0
    private var cancel: (() -> Unit)? = null
    private var pending = false
    private var artist: String? = null
    private var title: String? = null
    private var directTried = false
    private var serverShown = false

    /** Vigila sin artista ni título: no hay búsqueda directa. */
    fun watch(stationId: String?, streamTitle: String?) =
        watch(stationId, streamTitle, null, null, false)

    /** @pending: el par vino de una adivinanza; la portada del servidor
     *  vale igual y además se confirma vía onConfirmed, pero no se
     *  consulta Deezer. */
    fun watch(
        stationId: String?,
        candidate: String?,
        artist: String?,
        title: String?,
        pending: Boolean,
    ) {
        val next =
            if (stationId != null && candidate != null && isStationId(stationId))
                "$stationId|$candidate"
            else null
        // These are stored before the same-key return, so a repeat call for the same line still
        // refreshes the pair and `pending` that a later `tryDirect` reads.
        this.artist = artist
        this.title = title
        this.pending = pending
        // The same station and line keep the shown cover and the running retries. Nothing is
        // reset.
        if (next == key) return
        key = next
        // Bumping the ticket drops any in-flight station or direct result for the previous line.
        ticket++
        cancel?.invoke()
        cancel = null
        directTried = false
        serverShown = false
        onCover(null)
        // When `next` is non-null, both `stationId` and `candidate` were non-null.
        if (next != null) attempt(ticket, stationId!!, candidate!!, 0)
    }

    fun clear() = watch(null, null)

    /**
     * Runs on the net executor and returns to main. Every main-side step first checks `t` against
     * `ticket`, because `ticket` only changes on main and a newer `watch` makes older callbacks
     * stale.
     */
    private fun attempt(t: Int, id: String, streamTitle: String, n: Int) {
        val request = stationLiveRequest(id) ?: return
        net.execute {
            val art = try {
                val body = (transport.exchange(request) as? SyncAnswer.Http)
                    ?.takeIf { it.status == 200 }?.body
                if (body != null)
                    parseStationLive(body, origin, id)
                        ?.onAir?.takeIf { trackMatchesStream(it, streamTitle) }?.artwork
                else null
            } catch (e: Exception) { null }
            main.execute {
                // Si cambió la línea, nadie escucha esto.
                if (t != ticket) return@execute
                if (art != null) {
                    serverShown = true
                    log("artwork source=SONG attempt=$n")
                    onCover(art)
                    if (pending) onConfirmed(streamTitle)
                } else {
                    // The direct lookup starts only once the second station query has also failed,
                    // so about 6 s after the first.
                    if (n >= 1) tryDirect(t)
                    // Reintento con espera creciente.
                    if (n < RETRY_MS.size) {
                        // The cancel handle is kept so the next line change can stop this pending
                        // retry.
                        cancel = schedule(RETRY_MS[n], Runnable {
                            if (t == ticket) attempt(t, id, streamTitle, n + 1)
                        })
                    } else {
                        log("artwork source=STATION attempts=${n + 1}")
                    }
                }
            }
        }
    }

    /**
     * Condiciones a LA VEZ:
     *  - no se intentó ya para esta línea (directTried),
     *  - el par no es una adivinanza (!pending),
     *  - artista y título no vacíos,
     *  - el servidor no mostró portada.
     * El guard `directTried` limita a un intento por línea; solo Busy u
     * Off lo liberan.
     */
    private fun tryDirect(t: Int) {
        val source = direct ?: return
        val a = artist?.trim().orEmpty()
        val ti = title?.trim().orEmpty()
        if (directTried || pending || a.isEmpty() || ti.isEmpty() || serverShown) return
        directTried = true

        val cache = this.cache
        val ck = cache?.key(a, ti)
        when (val known = ck?.let { this.cache?.get(it) }) {
            is CachedArt.Hit -> {
                log("artwork source=SONG_DIRECT cached=1")
                onCover(known.url)
                return
            }
            // Ni intentar: Deezer dijo que este tema no tiene portada.
            CachedArt.Miss -> return
            null -> Unit
        }

        net.execute {
            // An exception counts as Busy, so the lookup stays retryable for this line.
            val result = try { source.cover(a, ti) } catch (e: Exception) { DirectArt.Busy }
            main.execute {
                when (result) {
                    is DirectArt.Hit -> {
                        // El hallazgo se guarda aunque ya haya cambiado la
                        // línea: queda para cuando vuelva ese tema.
                        ck?.let { this.cache?.putHit(it, result.url) }
                        // The server may have shown a cover while this lookup ran, and the server
                        // cover wins.
                        if (t == ticket && !serverShown) {
                            log("artwork source=SONG_DIRECT")
                            onCover(result.url)
                        }
                    }
                    DirectArt.Miss -> ck?.let { this.cache?.putMiss(it) }
                    // Ocupado o apagado: se puede volver a intentar.
                    DirectArt.Busy, DirectArt.Off -> if (t == ticket) directTried = false
                }
            }
        }
    }

    private companion object {
        /** Esperas entre re-consultas a la estación. */
        val RETRY_MS = longArrayOf(6_000, 15_000, 30_000)
    }
}
