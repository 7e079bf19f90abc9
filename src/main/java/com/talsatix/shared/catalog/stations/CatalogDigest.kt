package com.talsatix.shared.catalog.stations

/**
 * Order-independent 64-bit catalogue digest: the wrapping sum of FNV-1a/64 over
 * `id`, a newline and `v`.
 */
class CatalogDigest {
    /** The running ULong sum — clients add in any order. */
    var sum: ULong = 0uL
        private set
    var count: Int = 0
        private set

    fun add(id: String, v: Long) {
        // Wrapping addition is commutative, so the order of adds doesn't change the sum; adding
        // the same id twice counts it twice.
        sum += hash(id, v)
        count += 1
    }

    fun hex(): String = hexOf(sum)

    companion object {
        // Signed spellings of the FNV-1a/64 constants — the xor/mul below run in
        // ULong's two's-complement arithmetic, which is the same function.
        private const val OFFSET = -3750763034362895579L // 0xcbf29ce484222325
        private const val PRIME = 0x100000001b3L

        fun hash(id: String, v: Long): ULong {
            var h = OFFSET.toULong()
            val bytes = buildString {
                append(id)
                append('\n')
                // v is hashed as its decimal text, so 42 hashes the bytes "42".
                append(v.toString())
            }.encodeToByteArray()
            for (b in bytes) {
                // The 0xFF mask stops negative bytes from sign-extending into the high 56 bits.
                h = h xor (b.toULong() and 0xFFu)
                h *= PRIME.toULong()
            }
            return h
        }

        fun hexOf(sum: ULong): String = sum.toString(16).padStart(16, '0')
    }
}
