package com.talsatix.shared.show

// The sections of the show view, in the order they are rendered.
enum class ShowSection { HERO, PLAY, ABOUT, EPISODES, MORE_BUTTON, SITE }
