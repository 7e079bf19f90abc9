/*
 * Names the sections that browsing can be in.
 */
package com.talsatix.shared.browse

enum class BrowseLeg { RADIO, COUNTRIES, GENRE, COUNTRY, PODCAST_HUB, BOOK_HUB, NETWORK, TOP_SHOWS }
