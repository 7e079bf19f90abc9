package com.talsatix.shared.download

import com.talsatix.shared.show.ShowPage

/**
 * Desenlace de leer UNA página del show: una [Page] con la página leída, [Skip] cuando no hay
 * lectura posible, u [Outage].
 */
sealed interface ShowFetch {
    data class Page(val page: ShowPage) : ShowFetch
    /**
     * No request could be built for the slug, so nothing was fetched.
     */
    data object Skip : ShowFetch
    data object Outage : ShowFetch
}
