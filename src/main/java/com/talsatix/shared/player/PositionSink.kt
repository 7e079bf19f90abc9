package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.WriteResult

/**
 * What [PositionRecorder] writes to and signals — a binder over the shared
 * store. Both calls run on the recorder's store executor.
 */
interface PositionSink {
    /**
     * Records [input] against [account]. Throws on a store failure, in which
     * case the position was not recorded. [notify] is false for store-only
     * writes like ticks.
     */
    fun write(account: AccountId, input: PositionInput, notify: Boolean): WriteResult

    /** Session bookkeeping: playback started ([on]) or stopped. */
    fun playing(on: Boolean)
}
