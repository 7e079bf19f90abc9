package com.talsatix.shared.car

/**
 * The car's action and navigation icons. [res] is the drawable name.
 *
 * The keep-playing rings ([KEEP_FULL]..[KEEP_ALERT]) show the keep prompt's alert level; [keep] picks one for a step.
 */
enum class CarIcon(
    val res: String,
) {
    /**
     * Each res must match the drawable name exactly; skipForward also finds its icons by this
     * string.
     */
    HOME("car_home"),
    RADIO("car_radio"),
    PODCASTS("car_podcasts"),
    BOOKS("car_books"),
    SPEED("car_speed"),
    LIVE("car_live"),
    HEART("car_heart"),
    HEART_ON("car_heart_on"),
    FOLLOW("car_follow"),
    FOLLOW_ON("car_follow_on"),
    CHAPTER_NEXT("car_chapter_next"),
    CHAPTER_PREVIOUS("car_chapter_prev"),
    EPISODE_NEXT("car_episode_next"),
    QUEUE_ADD("car_queue_add"),
    THUMB_UP("car_thumb_up"),
    THUMB_UP_ON("car_thumb_up_on"),
    THUMB_DOWN("car_thumb_down"),
    THUMB_DOWN_ON("car_thumb_down_on"),
    // The keep-playing alert levels, full → quarter, then `_alert`.
    KEEP_FULL("car_keep_0"),
    KEEP_3Q("car_keep_1"),
    KEEP_HALF("car_keep_2"),
    KEEP_1Q("car_keep_3"),
    KEEP_ALERT("car_keep_alert"),
    SLEEP("car_sleep"),
    SLEEP_ON("car_sleep_on"),
    /**
     * skipForward resolves only these seconds: 45, 60, 90, 120, 180 and 300; any other value gets
     * null.
     */
    SKIP_FORWARD_45("car_skip_forward_45"),
    SKIP_FORWARD_60("car_skip_forward_60"),
    SKIP_FORWARD_90("car_skip_forward_90"),
    SKIP_FORWARD_120("car_skip_forward_120"),
    SKIP_FORWARD_180("car_skip_forward_180"),
    SKIP_FORWARD_300("car_skip_forward_300"),
    SURF("auto_surf"),
    ;

  /** The keep-prompt ring level this icon shows (0..4), or null for any other icon; the inverse of [keep]. */
  val keepStep: Int?
    get() =
      when (this) {
        // Keep these in step with keep below, so that keep(n).keepStep == n for n in 0..4.
        KEEP_FULL -> 0
        KEEP_3Q -> 1
        KEEP_HALF -> 2
        KEEP_1Q -> 3
        KEEP_ALERT -> 4
        else -> null
      }

  companion object {
    /** The keep-playing ring for the alert [step], clamped to 0..4. */
    fun keep(step: Int): CarIcon =
      when (step.coerceIn(0, 4)) {
        0 -> KEEP_FULL
        1 -> KEEP_3Q
        2 -> KEEP_HALF
        3 -> KEEP_1Q
        else -> KEEP_ALERT
      }

    /** The skip-forward icon for [seconds], or null when there's no icon for that value. */
    fun skipForward(seconds: Int): CarIcon? = entries.firstOrNull { it.res == "car_skip_forward_$seconds" }
  }
}
