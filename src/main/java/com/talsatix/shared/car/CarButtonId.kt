package com.talsatix.shared.car

/**
 * Identifier for a car action button; [command] is its custom command string.
 */
enum class CarButtonId(
    val command: String,
) {
    /**
     * All command strings are distinct, so each command maps back to one button; keep new ones
     * distinct.
     */
    FAVOURITE("oc.car.favourite"),
    SPEED("oc.car.speed"),
    NEXT_CHAPTER("oc.car.chapter.next"),
    PREVIOUS_CHAPTER("oc.car.chapter.previous"),
    NEXT_EPISODE("oc.car.episode.next"),
    GO_LIVE("oc.car.live"),
    SLEEP("oc.car.sleep"),
    FOLLOW("oc.car.follow"),
    ADD_UP_NEXT("oc.car.queue.add"),
    THUMB_UP("oc.car.thumb.up"),
    THUMB_DOWN("oc.car.thumb.down"),
    KEEP_PLAYING("oc.car.surf.keep"),
    SURF("oc.car.surf.start"),
}
