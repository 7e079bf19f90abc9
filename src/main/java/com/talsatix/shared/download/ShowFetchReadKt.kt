@file:JvmName("ShowFetchReadKt")

package com.talsatix.shared.download

import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason

/**
 * El lector de producción: pide la página 1 en newest y clasifica la respuesta. Sin pedido
 * posible da [ShowFetch.Skip]; si el transporte lanza, cuenta como inalcanzable.
 */
fun showFetchOf(transport: SyncTransport, origin: String = "https://origin.example"): (String) -> ShowFetch = { slug ->
    val req = showPageRequest(slug, 1, null, ShowSort.NEWEST)
    if (req == null) ShowFetch.Skip else classifyShowAnswer(
        try { transport.exchange(req) } catch (e: Exception) { SyncAnswer.Unreachable(UnreachableReason.CONNECTION) }, origin)
}
