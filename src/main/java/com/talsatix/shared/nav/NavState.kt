package com.talsatix.shared.nav

import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sync.pathSegment

/**
 * Per-tab navigation model: every tab owns a stack that starts at its [Screen.Root],
 * with pushed screens on top. Immutable: every transition returns the new state, and
 * the state round-trips through [encode]/[decode].
 *
 * Semantics:
 *  - [select] swaps the active tab; re-selecting the tab already active pops it
 *    back to its root.
 *  - [push] navigates to a screen on the active tab. [Screen.Root],
 *    [Screen.PlayStation] and [Screen.UpNext] are never pushed, and pushing the
 *    current top is a no-op. Screens that belong to a hub tab switch to that
 *    tab's root instead of being pushed.
 *  - [openLink] follows the same rules, except that other screens land in Waves
 *    on top of its root (no-op if already open there).
 *  - [openSection] first drops a pushed [Screen.Page] from the top, then opens
 *    the given section.
 *  - [back] pops the active tab; from a tab root it returns to Waves; at the
 *    root of Waves it is null.
 *
 * Per-entry keys are built deterministically from (tab, index) and screen code.
 */
class NavState private constructor(
    val tab: Tab,
    private val stacks: Map<Tab, List<Screen>>,
) {
    /**
     * Safe because every stack is built starting with its root and pops stop at depth 1.
     */
    val current: Screen get() = stack(tab).last()

    /** Entries on the active tab's stack, root = 1. */
    val depth: Int get() = stack(tab).size

    fun stack(tab: Tab): List<Screen> = stacks.getValue(tab)

    fun select(tab: Tab): NavState = if (tab == this.tab) {
        NavState(tab, stacks + (tab to listOf(Screen.Root(tab))))
    } else {
        NavState(tab, stacks)
    }

    /** Switches to [t] showing only its root; no-op when already standing on that root. */
    private fun showHubTab(t: Tab): NavState =
        if (tab == t && depth == 1) this else NavState(t, stacks + (t to listOf(Screen.Root(t))))

    fun push(screen: Screen): NavState {
        // PlayStation is matched by type and UpNext by equality.
        if (screen is Screen.Root || screen is Screen.PlayStation || screen == Screen.UpNext) {
            return this
        }
        val hubTab = hubTabOf(screen)
        return when {
            // Checked before the hub lookup, so pushing what is already on top never resets a tab.
            current == screen -> this
            hubTab != null -> showHubTab(hubTab)
            else -> NavState(tab, stacks + (tab to stack(tab) + screen))
        }
    }

    fun openLink(screen: Screen): NavState {
        if (screen is Screen.Root || screen is Screen.PlayStation || screen == Screen.UpNext) {
            return this
        }
        val hubTab = hubTabOf(screen)
        if (hubTab != null) return showHubTab(hubTab)
        if (tab == Tab.WAVES && current == screen) return this

        // Replaces the whole Waves stack with root plus this screen, so anything previously pushed
        // on Waves is discarded.
        return NavState(Tab.WAVES, stacks + (Tab.WAVES to listOf(Screen.Root(Tab.WAVES), screen)))
    }

    /**
     * Opens a section from any screen. A pushed [Screen.Page] on top is popped first.
     *  - [SiteSection.TabRoot] — that tab, reset to its root.
     *  - [SiteSection.Hub] — pushes the section's screen.
     *  - [SiteSection.Search] — the Search root, optionally with results pushed.
     */
    fun openSection(section: SiteSection): NavState {
        // The depth check keeps the root in place, so the stack is never left empty.
        val base = if (current is Screen.Page && depth > 1) {
            NavState(tab, stacks + (tab to stack(tab).dropLast(1)))
        } else {
            this
        }
        return when (section) {
            is SiteSection.TabRoot -> base.select(section.tab).select(section.tab)
            is SiteSection.Hub -> base.push(section.screen)
            is SiteSection.Search -> {
                val discover = base.select(Tab.SEARCH).select(Tab.SEARCH)
                if (section.query != null) discover.push(Screen.Results(section.query))
                else discover
            }
        }
    }

    fun back(): NavState? = when {
        depth > 1 -> NavState(tab, stacks + (tab to stack(tab).dropLast(1)))
        // The left tab keeps its stack; only the selection changes.
        tab != Tab.WAVES -> NavState(Tab.WAVES, stacks) // tab root → back to Waves
        else -> null                                     // Waves root → nothing to go back to
    }

    /** Stable identity of the entry at ([tab], [index]). */
    fun entryKey(tab: Tab, index: Int): String {
        val screen = stack(tab)[index]
        // Roots use a fixed id, so keys look like "WAVES/0/root"; the index keeps equal screens at
        // different depths distinct.
        val id = if (screen is Screen.Root) "root" else codeOf(stack(tab)[index])
        return "${tab.name}/$index/$id"
    }

    val currentKey: String get() = entryKey(tab, depth - 1)

    fun entryKeys(): Set<String> =
        Tab.entries.flatMap { t -> stack(t).indices.map { index -> entryKey(t, index) } }.toSet()

    /** Serializable form: [selected tab, tab=N1,N2,…]. */
    fun encode(): List<String> = listOf(tab.name) + Tab.entries.map { t ->
        t.name + "=" + stack(t).drop(1).joinToString(",") { codeOf(it) }
    }

    /**
     * Defined by hand because the class is not a data class.
     */
    override fun equals(other: Any?): Boolean =
        other is NavState && other.tab == tab && other.stacks == stacks

    override fun hashCode(): Int = 31 * tab.hashCode() + stacks.hashCode()

    override fun toString(): String = "NavState(${encode()})"

    companion object {
        fun initial(): NavState = NavState(Tab.WAVES, Tab.entries.associateWith { listOf(Screen.Root(it)) })

        fun decode(saved: List<String>?): NavState {
            if (saved == null) return initial()

            // A missing or unknown tab name falls back to Waves.
            val tab = saved.firstOrNull()?.let { name -> Tab.entries.find { it.name == name } } ?: Tab.WAVES
            val stacks = Tab.entries.associateWith { listOf<Screen>(Screen.Root(it)) }.toMutableMap()
            for (entry in saved.drop(1)) {
                // Entries naming no known tab are skipped; tabs not listed keep just their root.
                val owner = Tab.entries.find { it.name == entry.substringBefore('=') } ?: continue

                val pushed = entry.substringAfter('=', "")
                    .split(',')
                    .mapNotNull(::screenOf)

                stacks[owner] = listOf<Screen>(Screen.Root(owner)) + pushed
            }
            return NavState(tab, stacks)
        }
    }
}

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
private fun arg(text: String): String = pathSegment(text.take(MAX_ARG))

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
                ?.takeIf { decideWeb("https://$SITE_HOST$it", true) is WebDecision.Load }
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
