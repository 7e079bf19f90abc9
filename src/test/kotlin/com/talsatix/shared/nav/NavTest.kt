/*
 * Checks the navigation state: one back stack per tab, push and select rules, and an encoded form
 * that round-trips and refuses unknown tokens. It also checks the mapping of site paths and URLs
 * to screens or web decisions. Each NavState call returns a state, and returns the same instance
 * when nothing changes. decideWeb classifies a URL as a native screen, an in-app load, a sign-in,
 * a site section, the browser, the system or a refusal.
 */
package com.talsatix.shared.nav

import com.talsatix.shared.search.SearchTab
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class NavTest {
    @Test
    fun `J32 push, select, back, encode and decode, site path opened, saved page restored`() {
        // The initial root plus two pushes gives depth 3 on the WAVES tab.
        var s = NavState.initial().push(Screen.Show("night-talk")).push(Screen.Results("AC/DC", SearchTab.RADIO))
        assertEquals(3, s.depth)
        // Selecting LIBRARY keeps the WAVES stack, as the decode check below shows.
        s = s.select(Tab.LIBRARY).push(Screen.Page("/community/rules"))
        assertEquals(Tab.LIBRARY, s.tab)
        val restored = NavState.decode(s.encode())
        assertEquals(s, restored)
        assertEquals(Screen.Page("/community/rules"), restored.current)
        // Back from the library root returns to WAVES, the tab selected before it.
        assertEquals(Screen.Root(Tab.LIBRARY), restored.back()!!.current)
        assertEquals(Tab.WAVES, restored.back()!!.back()!!.tab)
        assertEquals(Screen.Results("AC/DC", SearchTab.RADIO), NavState.decode(s.encode()).stack(Tab.WAVES).last())
        assertEquals(Screen.Episode("night-talk", "ep-1"), screenForSitePath("/podcast/night-talk/episode/ep-1"))
        assertEquals(Screen.UpNext, screenForSitePath("/app/up-next"))
        // A locale prefix such as /de is skipped when matching the path.
        assertEquals(WebDecision.Native(Screen.Charts), decideWeb("https://$SITE_HOST/de/charts", true))
    }

    @Test
    fun `push rules, reselect to root, and refused tokens`() {
        val s = NavState.initial().push(Screen.Show("a"))
        // Pushing UpNext, or the screen already on top, returns the very same state.
        assertSame(s, s.push(Screen.UpNext))
        assertSame(s, s.push(Screen.Show("a")))
        // Pushing Radio moves to the RADIO tab.
        assertEquals(Tab.RADIO, s.push(Screen.Radio).tab)
        // Selecting the current tab again pops it to its root.
        assertEquals(1, s.select(Tab.WAVES).depth)
        assertNull(NavState.initial().back())
        // None of the three tokens after the equals sign survives decoding, leaving only the WAVES
        // root.
        val page = NavState.decode(listOf("WAVES", "WAVES=pg:%2Fadmin,un,zz:1"))
        assertEquals(listOf(Screen.Root(Tab.WAVES)), page.stack(Tab.WAVES))
        // A path with .. maps to no screen.
        assertNull(screenForSitePath("/podcast/../x"))
    }

    @Test
    fun `J31 web gate loads public pages, signs in for member pages, sends outside hosts to the browser, a built site URL opens its screen`() {
        val site = "https://$SITE_HOST"
        assertEquals(WebDecision.Load("$site/community/rules"), decideWeb("$site/community/rules", true))
        // The callbackUrl %2Fmessages is decoded, and the sign-in is aimed at that page.
        assertEquals(WebDecision.SignIn("$site/messages"), decideWeb("$site/auth/sign-in?callbackUrl=%2Fmessages", true))
        // With /admin as callback, the sign-in URL goes to the browser unchanged.
        assertEquals(WebDecision.Browser("$site/auth/sign-in?callbackUrl=%2Fadmin"), decideWeb("$site/auth/sign-in?callbackUrl=%2Fadmin", true))
        assertEquals(WebDecision.Load("$site/profile/ana"), decideWeb("$site/profile/ana", true))
        assertEquals(WebDecision.Browser("https://elsewhere.example/x"), decideWeb("https://elsewhere.example/x", true))
        // An encoded .. in the path goes to the browser instead of loading.
        assertEquals(WebDecision.Browser("$site/a/%2e%2e/b"), decideWeb("$site/a/%2e%2e/b", true))
        // Plain http to another host is refused outright rather than sent to the browser.
        assertEquals(WebDecision.Refuse, decideWeb("http://elsewhere.example/x", true))
        assertEquals(WebDecision.System("mailto:a@b.example"), decideWeb("mailto:a@b.example", true))
        // The + in the query decodes to a space.
        assertEquals(WebDecision.Section(SiteSection.Search("jazz fm")), decideWeb("$site/search?q=jazz+fm", true))
        // A URL built with the pt locale maps back to the same show screen.
        assertEquals(WebDecision.Native(Screen.Show("talk")), decideWeb(siteUrl("/podcast/talk", siteLocaleFor("pt")), true))
    }
}
