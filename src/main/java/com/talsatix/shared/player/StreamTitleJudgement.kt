package com.talsatix.shared.player

import com.talsatix.shared.player.titles.DisplayVerdict

/** The decided display of a stream title: null [shown] → show nothing. */
data class StreamTitleJudgement(
    val verdict: DisplayVerdict,
    val shown: String?,
    val artist: String? = null,
    val title: String? = null,
)
