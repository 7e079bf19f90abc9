package com.talsatix.shared.clip

// Outcome for the main engine when a clip confirmation fires.
enum class MainResume { RESUME, SKIP_CHANGED, SKIP_PLAYING, NONE }
