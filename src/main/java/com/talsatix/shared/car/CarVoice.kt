package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableItem

/** The reply to a voice query. */
sealed interface CarVoice {

    /** An item to play directly. */
    data class Play(val item: PlayableItem) : CarVoice

    /** A hit that has to be resolved over the network. */
    data class Network(val hit: CarItem) : CarVoice

    /** Nothing matched; [message] explains why. */
    data class NotFound(val message: CarText) : CarVoice
}
