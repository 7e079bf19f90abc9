package com.talsatix.shared.sources

/** HTTP methods a source fetch may use. */
enum class SourceMethod { GET, HEAD }
