/*
 * Names the moments at which a playback position is reported.
 */
package com.talsatix.shared.player

enum class PositionEdge { TICK, PAUSE, SEEK, TRANSITION, ENDED, STOP }
