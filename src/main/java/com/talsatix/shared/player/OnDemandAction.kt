/*
 * Declares two constant choices, REFRESH and GIVE_UP, with no attached data or behavior.
 */
package com.talsatix.shared.player

enum class OnDemandAction {
    REFRESH,
    GIVE_UP,
}
