package com.talsatix.shared.auth

/**
 * Seals and unseals the small secrets [SealedDeviceTokens] keeps, each bound to a record [name].
 *
 * The on-disk envelope is `version | iv | ciphertext+tag`.
 */
interface Sealer {
    /**
     * Open an envelope sealed for [name]. Tells an authoritative "no usable key" ([Opened.KeyGone]) from
     * a transient failure ([Opened.Transient]); only the authoritative case may lead to deleting the record.
     */
    fun open(
        name: String,
        sealed: ByteArray,
    ): Opened

    /** Seal [bytes] for [name], returning the envelope. */
    fun seal(
        name: String,
        bytes: ByteArray,
    ): ByteArray

    /**
     * SealedDeviceTokens checks VERSION and MIN_BYTES itself before calling open.
     */
    companion object {
        /** The version prefix byte, written and required on both sides. */
        const val VERSION: Byte = 1

        /**
         * The IV length in bytes. The IV follows the version byte directly.
         */
        const val IV_BYTES = 12

        /** The authentication tag length, in bytes. */
        const val TAG_BYTES = 16

        /** The smallest well-formed envelope: the version byte, the IV, and the tag. */
        const val MIN_BYTES = 1 + IV_BYTES + TAG_BYTES
    }
}
