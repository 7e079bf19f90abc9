package com.talsatix.shared.player

/**
 * Reagenda a preparação de uma transmissão ao vivo que terminou, segundo o [LiveRetryPolicy].
 *
 * - [pending]: já existe uma retentativa agendada.
 * - [cancel]: cancela a retentativa agendada.
 */
internal class EndedStreamRetry(
    private val retry: LiveRetryPolicy,
    private val post: (Long, Runnable) -> Runnable,
    private val setStatus: (com.talsatix.shared.player.LiveStatus) -> Unit,
    private val reprepare: () -> Unit,
    private val giveUp: () -> Unit,
    private val log: (String) -> Unit,
    private val guard: (() -> RetryDecision) -> RetryDecision = { it() },
) {
    private var cancelPending: Runnable? = null

    val pending: Boolean get() = cancelPending != null

    /**
     * @param live o item em mãos é uma transmissão ao vivo.
     * @param wanted o usuário quer o áudio.
     */
    fun onEnded(live: Boolean, wanted: Boolean) {
        // Non-live ends are ignored. An end that arrives while a retry is queued is also ignored,
        // so at most one retry is scheduled.
        if (!live || pending) return
        val decision = guard { retry.onFailure(StreamFailure.NETWORK, wanted) }
        setStatus(decision.status)
        val delay = decision.delayMs
        if (delay == null) {
            // The status is set even when giving up. giveUp fires only if the user wants the
            // audio.
            if (wanted) {
                log("reconnect gave up failure=NETWORK attempts=${decision.attempt} elapsedMs=${decision.elapsedMs}")
                giveUp()
            }
            return
        }
        log("reconnect attempt=${decision.attempt} failure=NETWORK delayMs=$delay")
        cancelPending = post(delay) {
            // Cleared before reprepare so a new end can schedule the next attempt.
            cancelPending = null
            reprepare()
        }
    }

    /** Cancela a retentativa agendada; devolve false se não havia nenhuma. */
    fun cancel(): Boolean {
        val pending = cancelPending ?: return false
        cancelPending = null
        // The Runnable returned by post is the canceller. The field is nulled before it runs.
        pending.run()
        return true
    }
}
