package com.talsatix.shared.player

/**
 * The Now view's swipeable pages in display order, relative to [target].
 *
 * Always [NowPage.ARTWORK]. A radio station (or no target) gains no further pages. An episode adds
 * [NowPage.CHAPTERS] when it has at least two chapters, then [NowPage.NOTES] when the sections
 * include the episode's About, then [NowPage.TRANSCRIPT] when a transcript is available.
 * A book chapter adds only [NowPage.CHAPTERS], when the sections include chapters.
 */
fun nowPages(target: NowInfoTarget?, sections: List<NowSection>, episodeChapters: Int, transcript: Boolean): List<NowPage> {
    // Capacity 4 is the most pages possible: artwork plus the three episode pages.
    val out = ArrayList<NowPage>(4)
    out += NowPage.ARTWORK
    when (target) {
        is NowInfoTarget.Episode -> {
            // A single chapter gets no page of its own; at least two are needed.
            if (episodeChapters >= MIN_CHAPTERS) out += NowPage.CHAPTERS
            if (NowSection.EPISODE_ABOUT in sections) out += NowPage.NOTES
            if (transcript) out += NowPage.TRANSCRIPT
        }
        is NowInfoTarget.Chapter -> if (NowSection.CHAPTERS in sections) out += NowPage.CHAPTERS
        is NowInfoTarget.Station, null -> Unit
    }
    return out
}

/** The sections the artwork page renders: everything except chapters, the episode's About,
 *  on-air and played. */
fun artworkSections(sections: List<NowSection>): List<NowSection> = sections.filter {
    // Chapters and the episode's About are what nowPages turns into the chapters and notes pages.
    it != NowSection.CHAPTERS && it != NowSection.EPISODE_ABOUT && it != NowSection.ON_AIR &&
        it != NowSection.PLAYED
}
