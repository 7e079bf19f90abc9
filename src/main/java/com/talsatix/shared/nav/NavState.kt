package com.talsatix.shared.nav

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
