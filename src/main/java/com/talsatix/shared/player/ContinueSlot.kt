package com.talsatix.shared.player

/**
 * Guarda o último item/posição restaurado como PRÉVIA, fora do player. O seek guardado fica aqui
 * até o [take] entregá-lo.
 * NÃO é thread-safe: o dono acessa do próprio looper, podendo oferecer por ticket.
 */
internal class ContinueSlot(private val log: (String) -> Unit) {
    var restored: Restored? = null
        private set
    var dismissed: Boolean = false
        private set

    private var generation = 0

    /**
     * Each call returns a new ticket. Only the latest ticket is accepted by offer, so older reads
     * in flight are dropped.
     */
    fun begin(): Int = ++generation

    fun offer(ticket: Int, read: RestoreRead, playerEmpty: Boolean) {
        // Ignora uma entrega de ticket antigo, com o player já em uso ou depois de um dismiss.
        if (ticket != generation || !playerEmpty || dismissed) return
        // A read with no restored item still overwrites the preview with null.
        restored = read.restored
        log("continue restore kind=${read.restored?.let { if (it.item.kind.isLive) "LIVE" else "ONDEMAND" } ?: "NONE"} reason=${read.reason.name}")
    }

    fun clear(reason: ClearReason) {
        // Bumping the generation here also invalidates any ticket handed out before the clear.
        generation++
        restored?.let { log("continue clear reason=${reason.name}") }
        restored = null
    }

    /** Fecho EXPLÍCITO: descarta a prévia e recusa ofertas seguintes. */
    fun dismiss() {
        // Clears first, then blocks offers. Nothing shown resets dismissed, so later offers stay
        // refused.
        clear(ClearReason.STOP)
        dismissed = true
    }

    /** O primeiro play a partir da prévia: devolve a fila toda, no item certo e no seek certo. */
    fun take(): RestoreStart? {
        val r = restored ?: return null
        // Built before clear, because clear nulls restored.
        val start = RestoreStart(r.items, r.index, r.seekedMs)
        clear(ClearReason.COMMAND)
        return start
    }

    /**
     * Toque numa faixa da fila de PRÉVIA: o mesmo primeiro play, só que começando pela faixa
     * tocada. Consome a prévia como `take()` — o seek guardado vale só no item restaurado.
     */
    fun takeAt(i: Int): RestoreStart? {
        val r = restored ?: return null
        if (i !in r.items.indices) return null
        // The saved seek applies only when the tapped track is the restored one. Any other track
        // starts with no seek.
        val start = RestoreStart(r.items, i, r.seekedMs.takeIf { i == r.index })
        clear(ClearReason.COMMAND)
        return start
    }

    /** Preview seekbar: vira o seek do primeiro play (nunca prepara player por causa disso). */
    fun seek(ms: Long) {
        val r = restored ?: return
        if (r.item.kind.isLive) return // preview ao vivo não mantém posição nenhuma
        val top = r.durationMs?.takeIf { it > 0L }
        restored = r.copy(
            seekedMs = if (top == null) ms.coerceAtLeast(0L) else ms.coerceIn(0L, top),
        )
    }

    /**
     * Edição da fila de PRÉVIA. A faixa restaurada (índice do anchor) NUNCA some nem muda de
     * posição. Devolve a lista resultante.
     */
    fun edit(e: RestoredEdit): List<PlayableItem>? {
        val r = restored ?: return null
        if (r.item.kind.isLive) return null
        val items = r.items
        val newItems = when (e) {
            is RestoredEdit.Remove -> {
                if (e.at <= r.index || e.at !in items.indices) return null
                items.toMutableList().also { it.removeAt(e.at) }
            }
            is RestoredEdit.Move -> {
                if (e.from <= r.index || e.from !in items.indices) return null
                items.toMutableList().also { l ->
                    val moved = l.removeAt(e.from)
                    // The target is clamped after removal so the item can never land at or before
                    // the anchor. With index 1 and 5 items, moving from 4 to 0 puts it at 2.
                    l.add(e.to.coerceIn(r.index + 1, l.size), moved)
                }
            }
            RestoredEdit.Clear -> {
                // Null when nothing follows the anchor. Otherwise the anchor and everything before
                // it are kept.
                if (items.size <= r.index + 1) return null
                items.take(r.index + 1)
            }
        }
        restored = r.copy(items = newItems)
        return newItems
    }

    /** Troca a lista da prévia SEM mexer no seek (a prévia continua prévia). */
    fun replaceList(list: List<PlayableItem>) {
        val r = restored ?: return
        val anchor = storedAnchor(list, r.item)
        // A negative anchor means the restored item is not in the new list.
        restored = if (anchor >= 0) r.copy(items = list, index = anchor)
        else r.copy(items = listOf(r.item) + list, index = 0) // anchor sumiu: preserva-o antes da lista viva
    }
}
