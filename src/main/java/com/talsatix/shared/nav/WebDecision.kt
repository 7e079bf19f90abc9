package com.talsatix.shared.nav

/** What was decided to do with a navigation; the platform layer enacts it. */
sealed interface WebDecision {
    /** Load [url] in the web view. */
    data class Load(val url: String) : WebDecision

    /** Swap to the corresponding native screen instead of loading the web page. */
    data class Native(val screen: Screen) : WebDecision

    /** Open [url] in the system browser. */
    data class Browser(val url: String) : WebDecision

    /** The site sign-in page; [callback] is the post-login callback, if any. */
    data class SignIn(val callback: String?) : WebDecision

    /** A navigation to a site section, mounted as a web section. */
    data class Section(val section: SiteSection) : WebDecision

    /**
     * A system-protocol URI the app enacts directly rather than handing to a browser, such as `mailto:` or `tel:`.
     * The platform layer starts it as an intent.
     */
    data class System(val url: String) : WebDecision

    /** A photo pick — open the system media picker for [slots] images, tied to [key]. */
    data class PhotoPick(val slots: Int, val key: String) : WebDecision

    /** Allow a subframe to load untouched. */
    data object AllowSubframe : WebDecision

    /** The navigation is dropped. */
    data object Refuse : WebDecision
}
