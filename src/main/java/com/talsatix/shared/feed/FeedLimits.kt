package com.talsatix.shared.feed

import com.talsatix.shared.xml.XmlLimits

/**
 * Ceilings applied while parsing one feed.
 *
 * @property xml Limits of the XML reader.
 * @property maxTextChars Longest text kept for one field.
 * @property maxItemsParsed Items read at most; later ones are counted but not parsed.
 * @property maxEpisodesKept Newest episodes kept from one feed.
 */
data class FeedLimits(
    val xml: XmlLimits = XmlLimits(),
    val maxTextChars: Int = 64 * 1024,
    val maxItemsParsed: Int = 5_000,
    val maxEpisodesKept: Int = 1_000,
)
