package com.talsatix.shared.car

/**
 * Text for the car screen: either a [CarStr] with its arguments, resolved by the renderer,
 * or text that is already final.
 */
sealed interface CarText {

    /**
     * A [CarStr] the renderer resolves with [args]; no arguments by default.
     */
    data class Res(
        val str: CarStr,
        val args: Map<String, String> = emptyMap(),
    ) : CarText

    /** Text shown as it is. */
    data class Plain(val text: String) : CarText
}
