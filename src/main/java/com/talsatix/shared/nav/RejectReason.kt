package com.talsatix.shared.nav

/** Why a URL was rejected. */
enum class RejectReason {
    /**
     * Keep this order, because reordering shifts each constant's ordinal.
     */
    LENGTH,
    FORM,
    SCHEME,
    HOST,
    USERINFO,
    PORT,
    PATH,
    RESERVED,
}
