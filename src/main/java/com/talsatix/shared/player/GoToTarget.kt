/*
 * Pairs a GoToKind with a Screen as one immutable value-equal record.
 */
package com.talsatix.shared.player

import com.talsatix.shared.nav.Screen

data class GoToTarget(val kind: GoToKind, val screen: Screen)
