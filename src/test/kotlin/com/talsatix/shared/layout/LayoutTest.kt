/*
 * Checks how window width and height map to a layout class. It also checks how frameChrome picks
 * the navigation and player chrome from that class, the current screen, two flags and an optional
 * video mode. The cases show the player chrome varying by screen at the expanded class, the two
 * flags gating it, and a video mode replacing the chrome in some classes.
 */
package com.talsatix.shared.layout

import com.talsatix.shared.nav.Screen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LayoutTest {
    @Test
    fun `J33 layout class by size and chrome per screen`() {
        // Arguments are width then height: 900 by 400 is wide but short, 500 by 400 is narrow, and
        // 1200 by 900 is large in both.
        assertEquals(LayoutClass.COMPACT_HEIGHT, layoutClass(900f, 400f))
        assertEquals(LayoutClass.COMPACT, layoutClass(500f, 400f))
        assertEquals(LayoutClass.MEDIUM, layoutClass(700f, 900f))
        assertEquals(LayoutClass.EXPANDED, layoutClass(1200f, 900f))
        val x = LayoutClass.EXPANDED
        // At EXPANDED the player chrome depends on the screen: a pane for Radio, a bar for Show
        // and none for UpNext.
        assertEquals(FrameChrome(NavChrome.RAIL_LABELS, PlayerChrome.PANE), frameChrome(x, Screen.Radio, true, false))
        assertEquals(PlayerChrome.BAR, frameChrome(x, Screen.Show("s"), true, false).player)
        assertEquals(PlayerChrome.NONE, frameChrome(x, Screen.UpNext, true, false).player)
        // With the fourth flag set, the same Radio screen gets NOW_WIDE instead of the pane; at
        // COMPACT, Surf gets NOW_FULL with the flag and no player without it.
        assertEquals(PlayerChrome.NOW_WIDE, frameChrome(x, Screen.Radio, true, true).player)
        assertEquals(FrameChrome(NavChrome.TAB_BAR, PlayerChrome.NOW_FULL), frameChrome(LayoutClass.COMPACT, Screen.Surf, true, true))
        assertEquals(PlayerChrome.NONE, frameChrome(LayoutClass.COMPACT, Screen.Surf, true, false).player)
        // The third flag off leaves no player even with the fourth flag on.
        assertEquals(PlayerChrome.NONE, frameChrome(x, Screen.Radio, false, true).player)
    }

    @Test
    fun `video overrides chrome only at wide classes`() {
        // FULL video clears both chrome parts at MEDIUM but still leaves an icon rail and a bar at
        // COMPACT_HEIGHT; INLINE at EXPANDED replaces NOW_WIDE with a bar.
        assertEquals(FrameChrome(NavChrome.NONE, PlayerChrome.NONE),
            frameChrome(LayoutClass.MEDIUM, Screen.Radio, true, false, VideoMode.FULL))
        assertEquals(FrameChrome(NavChrome.RAIL_LABELS, PlayerChrome.BAR),
            frameChrome(LayoutClass.EXPANDED, Screen.Radio, true, true, VideoMode.INLINE))
        assertEquals(FrameChrome(NavChrome.RAIL_ICONS, PlayerChrome.BAR),
            frameChrome(LayoutClass.COMPACT_HEIGHT, Screen.Radio, true, false, VideoMode.FULL))
    }
}
