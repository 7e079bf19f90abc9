@file:JvmName("StartDecisionKt")

package com.talsatix.shared.download

/**
 * Gate de arranque: una descarga manual arranca en red no medida o con modo ANY y si no
 * pregunta; una automática arranca sólo si la política de red lo permite, si no espera.
 */
fun startDecision(
    manual: Boolean,
    unmetered: Boolean,
    roaming: Boolean,
    mode: com.talsatix.shared.net.BackgroundNet,
): StartDecision = when {
    // Manual downloads never check roaming; unmetered or mode ANY starts them at once.
    manual && (unmetered || mode == com.talsatix.shared.net.BackgroundNet.ANY) -> StartDecision.START
    manual -> StartDecision.ASK
    else -> if (com.talsatix.shared.net.NetPolicy(mode)
            .allows(com.talsatix.shared.net.NetKind.AUTO_DOWNLOAD, unmetered, roaming)
    ) StartDecision.START else StartDecision.WAIT
}

/** Llave del ajuste con los podcast_id en espera de wifi (uno por línea, tolerante a vacío). */
const val WIFI_WAIT_SETTING = "dl.wifi_wait"

/**
 * Null or empty text gives an empty set; duplicate ids collapse.
 */
fun parseWifiWait(raw: String?): Set<String> =
    (raw ?: "").lineSequence().filter { it.isNotEmpty() }.toSet()

/**
 * Sorting makes the same set always encode to the same text.
 */
fun encodeWifiWait(ids: Set<String>): String = ids.sorted().joinToString("\n")
