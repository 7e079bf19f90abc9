package com.talsatix.shared.car

/**
 * The two remote buttons. PREVIOUS is NEXT's mirror and degrades the same way
 * (nothing to go to → a no-op).
 */
enum class RemotePress { NEXT, PREVIOUS }
