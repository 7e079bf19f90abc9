package com.talsatix.shared.auth

/**
 * The result of opening the sealed cache's blob. The two failure states are distinct because
 * they demand different responses: a transient failure keeps the key, while [KeyGone] means the
 * key is permanently lost.
 */
sealed interface Opened {
    /** The opened plaintext. */
    class Data(
        val bytes: ByteArray,
    ) : Opened

    /** Device locked / IPC failed / file not yet readable → key retained. */
    data object Transient : Opened

    /** The key is permanently invalid. */
    data object KeyGone : Opened
}
