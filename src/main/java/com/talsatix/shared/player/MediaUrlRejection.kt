package com.talsatix.shared.player

/** The reasons an address is rejected. */
enum class MediaUrlRejection {
    /**
     * Returned for null input; input that is blank after trimming gives EMPTY.
     */
    NOT_A_STRING,
    EMPTY,
    TOO_LONG,
    CONTROL_CHARACTERS,
    PROTOCOL_RELATIVE,
    RELATIVE_REFERENCE,
    MALFORMED,
    UNSUPPORTED_SCHEME,

    /** `user:pass@host` is rejected outright rather than the credentials being stripped. */
    EMBEDDED_CREDENTIALS,
}
