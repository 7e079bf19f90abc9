package com.talsatix.shared.nav

import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sync.pathSegment

val phoneTabs: List<Tab> = listOf(Tab.WAVES, Tab.RADIO, Tab.PODCASTS, Tab.LIBRARY)

/**
 * Desktop keeps the phone order and appends SEARCH as the last tab.
 */
val desktopTabs: List<Tab> = phoneTabs + Tab.SEARCH

/** The tab whose hub root [screen] is, or null for any other screen. */
fun hubTabOf(screen: Screen): Tab? = when (screen) {
    // Only Radio and PodcastHub count as hub roots, so every other tab's screens map to null here.
    Screen.Radio -> Tab.RADIO
    Screen.PodcastHub -> Tab.PODCASTS
    else -> null
}

/** Encodes a free-text argument as a path segment, capped at 200 characters. */
private fun arg(text: String): String = pathSegment(text.take(200))

/** Compact token for [screen]; arguments follow the kind code, separated by ':'. */
internal fun codeOf(screen: Screen): String = when (screen) {
    Screen.Notifications -> "n"
    Screen.Surf -> "s"
    Screen.Devices -> "dv"
    Screen.Preferences -> "pf"
    is Screen.PlayStation -> "c"
    Screen.UpNext -> "un"
    is Screen.Results -> "q:" + arg(screen.query) + when (screen.tab) {
        // ALL adds no suffix, so "q:jazz" means all tabs and "q:jazz:r" means the radio tab.
        SearchTab.ALL -> ""
        SearchTab.RADIO -> ":r"
        SearchTab.PODCAST -> ":p"
    }
    Screen.Radio -> "rd"
    Screen.Nearby -> "nb"
    Screen.Genres -> "gl"
    is Screen.Genre -> "g:" + arg(screen.slug)
    Screen.Locations -> "lc"
    Screen.PodcastHub -> "ph"
    Screen.AudiobookHub -> "ah"
    is Screen.Country -> "ct:" + arg(screen.id) + ":" + arg(screen.name)
    is Screen.Show -> "pc:" + arg(screen.slug)
    is Screen.Network -> "nw:" + arg(screen.slug)
    is Screen.Episode -> "ep:" + arg(screen.podcastSlug) + ":" + arg(screen.episodeSlug)
    is Screen.Transcript -> "tr:" + arg(screen.podcastSlug) + ":" + arg(screen.episodeSlug)
    is Screen.Book -> "bk:" + arg(screen.slug)
    is Screen.Artist -> "ar:" + arg(screen.slug) + (screen.song?.let { ":" + arg(it) } ?: "")
    Screen.Charts -> "ch"
    Screen.RadioGuide -> "rg"
    Screen.Collections -> "co"
    is Screen.Collection -> "cl:" + arg(screen.slug)
    is Screen.Clip -> "cp:" + arg(screen.code)
    is Screen.Page -> "pg:" + arg(screen.path)
    Screen.Create, is Screen.Root -> "c"
    Screen.Account -> "ac"
}

/**
 * Root is checked first because its code "c" would make it look like Create. For other screens the
 * kind is the code before any argument, e.g. "ep".
 */
fun kindOf(screen: Screen): String =
    if (screen is Screen.Root) "root" else codeOf(screen).substringBefore(':')

/** Parses a token produced by [codeOf]; null when it is unknown or malformed. */
internal fun screenOf(token: String): Screen? {
    // split always yields at least one part, so parts[0] exists. A segment holding a raw ':'
    // changes the part count, and the token is then rejected.
    val parts = token.split(':')
    return when (parts[0]) {
        "c" -> Screen.Create.takeIf { parts.size == 1 }
        "g" -> if (parts.size == 2) decodeSegment(parts[1])?.let { Screen.Genre(it) } else null
        "n" -> Screen.Notifications.takeIf { parts.size == 1 }
        "q" -> when {
            parts.size == 2 -> decodeSegment(parts[1])?.let { Screen.Results(it) }
            parts.size == 3 && parts[2] == "r" -> decodeSegment(parts[1])?.let { Screen.Results(it, SearchTab.RADIO) }
            parts.size == 3 && parts[2] == "p" -> decodeSegment(parts[1])?.let { Screen.Results(it, SearchTab.PODCAST) }
            else -> null
        }
        "s" -> Screen.Surf.takeIf { parts.size == 1 }
        "ac" -> Screen.Account.takeIf { parts.size == 1 }
        "ah" -> Screen.AudiobookHub.takeIf { parts.size == 1 }
        "ar" -> if (parts.size != 2 && parts.size != 3) {
            null
        } else {
            val slug = decodeSegment(parts[1])
            val song = if (parts.size == 3) decodeSegment(parts[2]) else null
            // A song segment that fails to decode rejects the whole token rather than dropping the
            // song.
            if (slug != null && (parts.size == 2 || song != null)) Screen.Artist(slug, song) else null
        }
        "bk" -> if (parts.size == 2) decodeSegment(parts[1])?.let { Screen.Book(it) } else null
        "ch" -> Screen.Charts.takeIf { parts.size == 1 }
        "cl" -> if (parts.size == 2) decodeSegment(parts[1])?.let { Screen.Collection(it) } else null
        "co" -> Screen.Collections.takeIf { parts.size == 1 }
        "cp" -> if (parts.size == 2) decodeSegment(parts[1])?.let { Screen.Clip(it) } else null
        "ct" -> if (parts.size == 3) {
            val id = decodeSegment(parts[1])
            val name = decodeSegment(parts[2])
            if (id != null && name != null) Screen.Country(id, name) else null
        } else {
            null
        }
        "dv" -> Screen.Devices.takeIf { parts.size == 1 }
        "ep" -> if (parts.size == 3) {
            val podcast = decodeSegment(parts[1])
            val episode = decodeSegment(parts[2])
            if (podcast != null && episode != null) Screen.Episode(podcast, episode) else null
        } else {
            null
        }
        "gl" -> Screen.Genres.takeIf { parts.size == 1 }
        "lc" -> Screen.Locations.takeIf { parts.size == 1 }
        "nb" -> Screen.Nearby.takeIf { parts.size == 1 }
        "nw" -> if (parts.size == 2) decodeSegment(parts[1])?.let { Screen.Network(it) } else null
        "pc" -> if (parts.size == 2) decodeSegment(parts[1])?.let { Screen.Show(it) } else null
        "pf" -> Screen.Preferences.takeIf { parts.size == 1 }
        // Only paths the web gate would load are restored as pages.
        "pg" -> if (parts.size == 2) {
            // The host is fixed, so only the decoded path decides whether the gate loads it.
            decodeSegment(parts[1])
                ?.takeIf { decideWeb("https://www.site.example$it", true) is WebDecision.Load }
                ?.let { Screen.Page(it) }
        } else {
            null
        }
        "ph" -> Screen.PodcastHub.takeIf { parts.size == 1 }
        "rd" -> Screen.Radio.takeIf { parts.size == 1 }
        "rg" -> Screen.RadioGuide.takeIf { parts.size == 1 }
        "tr" -> if (parts.size == 3) {
            val podcast = decodeSegment(parts[1])
            val episode = decodeSegment(parts[2])
            if (podcast != null && episode != null) Screen.Transcript(podcast, episode) else null
        } else {
            null
        }
        else -> null
    }
}
