package com.talsatix.shared.download

import com.talsatix.shared.show.ShowPage

/** Lo que una corrida de lectura entrega para un podcast: la página leída. */
data class ShowPageRead(val podcastId: String, val page: ShowPage)
