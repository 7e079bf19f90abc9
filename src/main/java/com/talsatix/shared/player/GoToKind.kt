/*
 * Kinds of navigation destination that goToTargets pairs with a Screen.
 */
package com.talsatix.shared.player

enum class GoToKind { SHOW, EPISODE, BOOK, ARTIST, STATION }
