/*
 * Lists the six app tabs a site URL can land on as a root, via SiteSection.TabRoot.
 */
package com.talsatix.shared.nav

enum class Tab { WAVES, SEARCH, LIBRARY, YOU, RADIO, PODCASTS }
