package com.talsatix.shared.video

/** Why a video failed. */
enum class FailKind {
    EMBED_BLOCKED, // The provider blocks in-app embedding.
    GONE, // The media no longer exists.
    FAILED, // Anything else.
}
