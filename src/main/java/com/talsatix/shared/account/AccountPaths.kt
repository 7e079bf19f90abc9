package com.talsatix.shared.account

/** Account endpoint paths, relative to [com.talsatix.shared.API_ORIGIN]. */
internal object AccountPaths {
    /** Composite profile page read. */
    const val PROFILE_PAGE = "/api/v2/user/profile/page"

    /** Profile write. */
    const val PROFILE = "/api/v2/user/profile"

    /** Avatar write. */
    const val AVATAR = "/api/v2/user/avatar"
}
