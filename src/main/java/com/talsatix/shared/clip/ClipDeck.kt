package com.talsatix.shared.clip

import com.talsatix.shared.catalog.ClipCard

/**
 * A frozen deck: a snapshot taken at tap time that the player swipes over,
 * positioned at [index].
 */
data class ClipDeck(val entries: List<ClipDeckEntry>, val index: Int)

fun homeDeck(cards: List<ClipCard>, seen: Set<String>, tapped: String): ClipDeck {
  // Unseen clips first, deduplicated by code.
  val order = unseenFirst(cards.map { it.code }, seen)
  /**
   * For a repeated code, associateBy keeps the last card, while distinctBy below keeps the first
   * position.
   */
  val byCode = cards.associateBy { it.code }
  val entries =
      order.mapNotNull { c ->
            byCode[c]?.let { ClipDeckEntry(it.code, it.title, it.artwork, it.durationMs) }
          }
          .distinctBy { it.code }
  /**
   * A tapped code absent from the cards yields a one-entry deck with no title, artwork or length
   * (0, unknown).
   */
  val index = entries.indexOfFirst { it.code == tapped }
  return if (index >= 0) ClipDeck(entries, index)
  else ClipDeck(listOf(ClipDeckEntry(tapped, null, null)), 0)
}

/**
 * Library tap: deck = the saved clips in library order, positioned at the
 * tapped one. Network-free: the rows are the data.
 */
public fun libraryDeck(rows: List<ClipRow>, tapped: String): ClipDeck {
  val entries =
      rows
          .map {
            ClipDeckEntry(it.code, title = it.title, artwork = it.artwork, lengthMs = it.lengthMs)
          }
          .distinctBy { it.code }
  // Same fallback as homeDeck; when codes repeat, the first row wins.
  val index = entries.indexOfFirst { it.code == tapped }
  return if (index >= 0) ClipDeck(entries, index)
  else ClipDeck(listOf(ClipDeckEntry(tapped, null, null)), 0)
}

/**
 * Fallback deck holding only [code], for when nothing else is known.
 */
public fun singleDeck(code: String): ClipDeck = ClipDeck(listOf(ClipDeckEntry(code, null, null)), 0)
