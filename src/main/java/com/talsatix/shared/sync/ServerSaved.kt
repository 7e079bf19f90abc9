package com.talsatix.shared.sync

import com.talsatix.shared.library.SavedEpisode

/** A saved episode snapshot as returned by the server. */
data class ServerSaved(val episodeId: String, val saved: SavedEpisode?)
