package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SLEEP_MINUTES
import com.talsatix.shared.player.SleepMode
import com.talsatix.shared.player.sleepRemainingMinutes
import com.talsatix.shared.rating.ThumbState

/**
 * The action row on the car's Now Playing screen. We build [CarButton]s straight from [CarNow] so the
 * choice stays a pure function and is unit-testable off the platform.
 *
 * The row only carries the media-specific extras (feedback, sleep, speed…), never the transport controls.
 * An action is left out of the list when it doesn't apply right now, never shown disabled. The player-state
 * ones (thumbs, favourite, speed, sleep, follow, the queued add-up-next) are toggles that light when on.
 */

/** The most actions the row shows. */
const val CAR_BUTTON_LIMIT = 5

/**
 * Order matters: withKeep can only drop ADD_UP_NEXT once withAddUpNext has put it in, and keep is
 * prepended last so it always leads the row.
 */
fun carButtons(now: CarNow): List<CarButton> =
  // Per-kind controls first, then "add to Up Next" on Surf, then the keep decision in the lead.
  now.withKeep(now.withAddUpNext(now.kindButtons()))

/**
 * Lead with the **keep** decision when the scan offers one. When the row would run over [CAR_BUTTON_LIMIT],
 * "add to Up Next" is dropped to make room.
 */
private fun CarNow.withKeep(list: List<CarButton>): List<CarButton> {
  // No scan, or a scan that isn't keepable, returns the list exactly as given, with nothing
  // dropped.
  val keep = scan?.takeIf { it.keepable } ?: return list
  val button =
    CarButton(
      id = CarButtonId.KEEP_PLAYING,
      label = CarText.Res(CarStr.CAR_BUTTON_KEEP_PLAYING),
      icon = CarIcon.keep(keep.step),
      on = keep.alert,
    )
  var rest = list
  // Only ADD_UP_NEXT is ever removed here. Example: four kind buttons plus Add Up Next is 5;
  // adding keep would make 6, so Add Up Next goes and the row is back at 5.
  if (rest.size + 1 > CAR_BUTTON_LIMIT) rest = rest.filterNot { it.id == CarButtonId.ADD_UP_NEXT }
  return listOf(button) + rest
}

/**
 * Put "add to Up Next" on Surf, right after the first FAVOURITE or SPEED button. Lit when the item is already
 * queued.
 */
private fun CarNow.withAddUpNext(list: List<CarButton>): List<CarButton> {
  // Off Surf the list passes through untouched, so no ADD_UP_NEXT reaches withKeep.
  if (!surf) return list
  val up =
    if (queued) {
      // Both variants share the ADD_UP_NEXT id, so withKeep drops either one; only the title and
      // lit state differ.
      CarButton(
        id = CarButtonId.ADD_UP_NEXT,
        label = CarText.Res(CarStr.CAR_BUTTON_IN_UP_NEXT),
        icon = CarIcon.QUEUE_ADD,
        on = true,
      )
    } else {
      CarButton(
        id = CarButtonId.ADD_UP_NEXT,
        label = CarText.Res(CarStr.CAR_BUTTON_ADD_UP_NEXT),
        icon = CarIcon.QUEUE_ADD,
      )
    }
  // After the first FAVOURITE or SPEED button; if neither is present, lead with it.
  val anchor = list.indexOfFirst { it.id == CarButtonId.FAVOURITE || it.id == CarButtonId.SPEED }
  // Example: [SPEED, NEXT_CHAPTER, SLEEP] has its anchor at 0, giving [SPEED, ADD_UP_NEXT,
  // NEXT_CHAPTER, SLEEP].
  val insertAt = if (anchor >= 0) anchor + 1 else 0
  return list.take(insertAt) + up + list.drop(insertAt)
}

/**
 * listOfNotNull drops the null branches, so an action that doesn't apply is absent rather than
 * disabled. With no else branch, this when must cover every PlayableKind.
 */
private fun CarNow.kindButtons(): List<CarButton> =
  when (kind) {
    // Radio: thumbs (when there's a live song) + favourite + Go Live / Surf + sleep.
    PlayableKind.RADIO ->
      listOfNotNull(
        *thumbs(),
        favourite(),
        if (behindLive) {
          CarButton(
            id = CarButtonId.GO_LIVE,
            label = CarText.Res(CarStr.CAR_BUTTON_GO_LIVE),
            icon = CarIcon.LIVE,
          )
        } else {
          null
        },
        if (surfStart) {
          CarButton(
            id = CarButtonId.SURF,
            label = CarText.Res(CarStr.CAR_SECTION_SURF),
            icon = CarIcon.SURF,
          )
        } else {
          null
        },
        sleep(),
      )
    // Podcast episode: speed, next chapter (when chaptered), next episode, sleep, and follow the show.
    PlayableKind.PODCAST_EPISODE ->
      listOfNotNull(
        speed(),
        if (hasChapters) {
          CarButton(
            id = CarButtonId.NEXT_CHAPTER,
            label = CarText.Res(CarStr.CAR_BUTTON_NEXT_CHAPTER),
            icon = CarIcon.CHAPTER_NEXT,
          )
        } else {
          null
        },
        if (hasNext) {
          CarButton(
            id = CarButtonId.NEXT_EPISODE,
            label = CarText.Res(CarStr.CAR_BUTTON_NEXT_EPISODE),
            icon = CarIcon.EPISODE_NEXT,
          )
        } else {
          null
        },
        sleep(),
        follow(),
      )
    // Audiobook chapter: favourite, speed, the next/previous chapter steps, and sleep.
    PlayableKind.AUDIOBOOK_CHAPTER ->
      listOfNotNull(
        favourite(),
        speed(),
        if (hasNext) {
          CarButton(
            id = CarButtonId.NEXT_CHAPTER,
            label = CarText.Res(CarStr.CAR_BUTTON_NEXT_CHAPTER),
            icon = CarIcon.CHAPTER_NEXT,
          )
        } else {
          null
        },
        if (hasPrevious) {
          CarButton(
            id = CarButtonId.PREVIOUS_CHAPTER,
            label = CarText.Res(CarStr.CAR_BUTTON_PREVIOUS_CHAPTER),
            icon = CarIcon.CHAPTER_PREVIOUS,
          )
        } else {
          null
        },
        sleep(),
      )
  }

/**
 * Thumbs up/down for the playing song. Offered only when there's a [CarSong] and the kind is live; otherwise
 * the pair is omitted.
 */
private fun CarNow.thumbs(): Array<CarButton> =
  if (song != null && kind.isLive) {
    // thumb holds a single state, so at most one of the pair is lit.
    val up = song.thumb == ThumbState.UP
    val down = song.thumb == ThumbState.DOWN
    arrayOf(
      // The filled icon is the lit state on both sides.
      CarButton(
        id = CarButtonId.THUMB_UP,
        label = CarText.Res(CarStr.CAR_BUTTON_THUMB_UP),
        icon = if (up) CarIcon.THUMB_UP_ON else CarIcon.THUMB_UP,
        on = up,
      ),
      CarButton(
        id = CarButtonId.THUMB_DOWN,
        label = CarText.Res(CarStr.CAR_BUTTON_THUMB_DOWN),
        icon = if (down) CarIcon.THUMB_DOWN_ON else CarIcon.THUMB_DOWN,
        on = down,
      ),
    )
  } else {
    // An empty array spreads to nothing, so Radio without a live song gets no thumb buttons.
    emptyArray()
  }

/**
 * Never null: Radio and audiobook chapters always carry a favourite button, which also gives Add
 * Up Next its anchor on those kinds.
 */
private fun CarNow.favourite(): CarButton =
  if (favourite) {
    CarButton(
      CarButtonId.FAVOURITE,
      CarText.Res(CarStr.CAR_BUTTON_UNFAVOURITE),
      CarIcon.HEART_ON, // the filled heart while favourited
      on = true,
    )
  } else {
    CarButton(
      id = CarButtonId.FAVOURITE,
      label = CarText.Res(CarStr.CAR_BUTTON_FAVOURITE),
      icon = CarIcon.HEART,
    )
  }

/** Follow the podcast show (podcast episodes only); lit while following. */
private fun CarNow.follow(): CarButton =
  if (following) {
    CarButton(CarButtonId.FOLLOW, CarText.Res(CarStr.CAR_BUTTON_UNFOLLOW), CarIcon.FOLLOW_ON, on = true)
  } else {
    CarButton(
      id = CarButtonId.FOLLOW,
      label = CarText.Res(CarStr.CAR_BUTTON_FOLLOW),
      icon = CarIcon.FOLLOW,
    )
  }

/**
 * Playback speed. Its title carries the current rate, and it is lit whenever the rate isn't 1.
 */
private fun CarNow.speed(): CarButton =
  CarButton(
    id = CarButtonId.SPEED,
    label = CarText.Res(CarStr.CAR_BUTTON_SPEED, mapOf("rate" to rateText(speed))),
    icon = CarIcon.SPEED,
    on = speed != 1f,
  )

/**
 * Label for [rate], rounded to hundredths: whole rates drop the decimals, otherwise one or two decimals are
 * kept as needed. A pure-Kotlin format (no platform `%.2f`) so every target behaves identically.
 */
fun rateText(rate: Float): String {
  // Examples: 1.5 → 150 → "1.5"; 2.0 → 200 → "2"; 1.25 → 125 → "1.25"; 1.004 rounds to 100 → "1".
  val hundredths = kotlin.math.round(rate * 100f).toInt()
  val whole = hundredths / 100
  val frac = hundredths % 100
  // padStart keeps a small fraction in its place: 1.05 gives frac 5, printed as "05" so the label
  // reads "1.05", not "1.5".
  return when {
    frac == 0 -> whole.toString()
    frac % 10 == 0 -> "$whole.${frac / 10}"
    else -> "$whole." + frac.toString().padStart(2, '0')
  }
}

/**
 * The sleep button for the current [SleepMode]. A timed sleep shows the minutes left as of [nowMs] (falling back
 * to the set minutes); end-of-item reads "End of chapter" for audiobook chapters, "End of episode" otherwise.
 */
private fun CarNow.sleep(): CarButton {
  // Only the EndOfItem branch reads this; EndOfChapter always uses the chapter string.
  val end = if (kind == PlayableKind.AUDIOBOOK_CHAPTER) CarStr.CAR_BUTTON_SLEEP_END_CHAPTER else CarStr.CAR_BUTTON_SLEEP_END_EPISODE
  return when (sleep) {
    SleepMode.Off ->
      CarButton(
        id = CarButtonId.SLEEP,
        label = CarText.Res(CarStr.CAR_BUTTON_SLEEP),
        icon = CarIcon.SLEEP,
      )
    is SleepMode.Timed -> {
      // Countdown off "now", falling back to the set minutes when nothing remains to compute.
      val left = sleepRemainingMinutes(sleep, nowMs) ?: sleep.minutes
      CarButton(
        CarButtonId.SLEEP,
        CarText.Res(CarStr.CAR_BUTTON_SLEEP_LEFT, mapOf("minutes" to left.toString())),
        CarIcon.SLEEP_ON,
        on = true,
      )
    }
    SleepMode.EndOfItem ->
      CarButton(
        id = CarButtonId.SLEEP,
        label = CarText.Res(end),
        icon = CarIcon.SLEEP_ON,
        on = true,
      )
    is SleepMode.EndOfChapter ->
      CarButton(
        id = CarButtonId.SLEEP,
        label = CarText.Res(CarStr.CAR_BUTTON_SLEEP_END_CHAPTER),
        icon = CarIcon.SLEEP_ON,
        on = true,
      )
  }
}

/**
 * Where the sleep cycle goes from [current]: Off starts at the first of [SLEEP_MINUTES], a timed sleep steps to the
 * next longer one, and past the last it goes to [CarSleepStep.EndOfItem] when [endAllowed], else
 * [CarSleepStep.Off]. The end-of modes go back to Off.
 */
fun carSleepNext(
  current: SleepMode,
  endAllowed: Boolean,
): CarSleepStep =
  when (current) {
    // SLEEP_MINUTES must be non-empty, since first() throws on an empty list.
    SleepMode.Off -> CarSleepStep.Minutes(SLEEP_MINUTES.first())
    is SleepMode.Timed -> {
      // `>` not `>=`: never re-selects the current value.
      val next = SLEEP_MINUTES.firstOrNull { it > current.minutes }
      // "Next longer" holds only while SLEEP_MINUTES is ascending; null means no entry is larger
      // than the current minutes.
      if (next != null) {
        CarSleepStep.Minutes(next)
      } else if (endAllowed) {
        CarSleepStep.EndOfItem
      } else {
        CarSleepStep.Off
      }
    }
    // Both end-of modes go to Off whatever endAllowed is.
    SleepMode.EndOfItem, is SleepMode.EndOfChapter -> CarSleepStep.Off
  }
