package com.talsatix.shared.player

/** The player-overflow target kind. */
enum class ItemKind { STATION, EPISODE, CHAPTER, BOOK, SHOW }
