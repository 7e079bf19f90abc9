package com.talsatix.shared.download

/**
 * Lo que hay que BORRAR ([remove]) y RE-SEMBRAR ([readd]) tras un barrido: listas de podcast_id.
 */
data class ReconcilePlan(val remove: List<String>, val readd: List<String>)
