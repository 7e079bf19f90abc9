package com.talsatix.shared.store

/** The user's resolution of a library-sync conflict. */
enum class ConflictChoice { TAKE, KEEP }
