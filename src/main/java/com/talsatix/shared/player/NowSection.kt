package com.talsatix.shared.player

/** One section the Now view can show. */
enum class NowSection { ON_AIR, PLAYED, STATION_ABOUT, SHOW, EPISODE_ABOUT, BOOK, CHAPTERS, BOOK_ABOUT, GO_TO, QUIET, RELATED }
