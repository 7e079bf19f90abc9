@file:JvmName("LayoutClassKt")

package com.talsatix.shared.layout

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab

/** Pane width at medium/expanded. */
const val PANE_WIDTH_DP = 400
/** Rail width with labels. */
const val RAIL_LABELS_DP = 88
/** Rail width icon-only, used at compact height. */
const val RAIL_ICONS_DP = 72
/** The docked mini-player's bar height. */
const val DOCKED_BAR_DP = 80
/** At/above this *content* width, a detail screen uses the two-pane layout. */
const val LIST_DETAIL_MIN_DP = 760
/** Width of the list pane inside a two-pane detail. */
const val LIST_PANE_DP = 400
/** Maximum width of single-column detail content. */
const val DETAIL_MAX_DP = 640
/** Maximum width for reading text. */
const val READING_MAX_DP = 720

/** Classify the window by width + height. */
fun layoutClass(widthDp: Float, heightDp: Float): LayoutClass = when {
    // The height test must come first: a 900x400 window is COMPACT_HEIGHT, not EXPANDED, while
    // 500x400 still falls through to COMPACT.
    heightDp < 480f && widthDp >= 600f -> LayoutClass.COMPACT_HEIGHT
    widthDp < 600f -> LayoutClass.COMPACT
    widthDp < 840f -> LayoutClass.MEDIUM
    else -> LayoutClass.EXPANDED
}

/** How a screen lives in a two-column frame. */
fun placementOf(screen: Screen): Placement = when (screen) {
    // Root is a list screen, except for the YOU tab
    is Screen.Root -> if (screen.tab == Tab.YOU) Placement.DETAIL else Placement.BROWSE
    // list screens
    is Screen.Results, Screen.Radio, Screen.Nearby, Screen.Genres, is Screen.Genre,
    Screen.Locations, is Screen.Country, Screen.PodcastHub, Screen.AudiobookHub,
    Screen.Charts, Screen.RadioGuide, Screen.Collections, is Screen.Collection, is Screen.Network,
    -> Placement.BROWSE
    // screens shown without player chrome
    Screen.Surf, Screen.Create, is Screen.PlayStation, Screen.UpNext -> Placement.BARE
    // detail screens and utilities
    is Screen.Show, is Screen.Episode, is Screen.Transcript, is Screen.Book, is Screen.Artist,
    is Screen.Clip, is Screen.Page, Screen.Notifications, Screen.Preferences, Screen.Account,
    Screen.Devices,
    -> Placement.DETAIL
}

/** Pick the chrome for a screen at a class. [video] overrides the chrome at wide classes
 *  while video is shown full-bleed or inline. */
fun frameChrome(
    cls: LayoutClass,
    screen: Screen,
    playing: Boolean,
    npOpen: Boolean,
    video: VideoMode = VideoMode.NONE,
): FrameChrome {
    // COMPACT_HEIGHT is not wide, so video modes never change the chrome there or at COMPACT.
    val wide = cls == LayoutClass.MEDIUM || cls == LayoutClass.EXPANDED

    // At a wide class, full-bleed video hides all chrome; inline video keeps the labelled rail
    // and shows only the bar while playing.
    if (wide && video == VideoMode.FULL) return FrameChrome(NavChrome.NONE, PlayerChrome.NONE)
    // Inline video ignores npOpen and placement, so no now-playing sheet or pane shows here.
    if (wide && video == VideoMode.INLINE) {
        return FrameChrome(NavChrome.RAIL_LABELS, if (playing) PlayerChrome.BAR else PlayerChrome.NONE)
    }

    val nav = when (cls) {
        LayoutClass.COMPACT -> NavChrome.TAB_BAR
        // The icon-only rail saves horizontal room in a short window.
        LayoutClass.COMPACT_HEIGHT -> NavChrome.RAIL_ICONS
        else -> NavChrome.RAIL_LABELS
    }

    val placement = placementOf(screen)
    val player = when {
        // When nothing plays there is no player chrome, even if npOpen is set.
        !playing -> PlayerChrome.NONE
        // compact and medium: the open now-playing sheet replaces the bar; BARE screens hide it
        cls == LayoutClass.COMPACT || cls == LayoutClass.COMPACT_HEIGHT || cls == LayoutClass.MEDIUM ->
            when {
                // npOpen is checked before placement, so the sheet also opens over a BARE screen.
                npOpen -> PlayerChrome.NOW_FULL
                placement == Placement.BARE -> PlayerChrome.NONE
                else -> PlayerChrome.BAR
            }
        // expanded: the wide now-playing sheet when open; otherwise the pane for BROWSE,
        // the bar for DETAIL, nothing for BARE
        npOpen -> PlayerChrome.NOW_WIDE
        else -> when (placement) {
            // Only EXPANDED gets the pane; MEDIUM BROWSE screens take the bar.
            Placement.BROWSE -> PlayerChrome.PANE
            Placement.DETAIL -> PlayerChrome.BAR
            Placement.BARE -> PlayerChrome.NONE
        }
    }
    return FrameChrome(nav, player)
}

/** The active-show artwork's seat in the pane: a height-proportional square, clamped 200..288. */
fun paneArtDp(heightDp: Float): Float = if (heightDp >= 800f) 288f else maxOf(200f, 288f - (800f - heightDp))

/** Whether the "On air now" channel line is kept to a single row: below 700dp of height. */
fun onAirSingleLine(heightDp: Float): Boolean = heightDp < 700f

/** The shared two-pane threshold for a detail screen. Pass the *measured content* width. */
fun listDetail(contentWidthDp: Float): Boolean = contentWidthDp >= LIST_DETAIL_MIN_DP.toFloat()
