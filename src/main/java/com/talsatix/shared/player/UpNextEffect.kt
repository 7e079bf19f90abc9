package com.talsatix.shared.player

/** Player side effects. */
sealed interface UpNextEffect {
    data class Play(val items: List<PlayableItem>, val start: Int) : UpNextEffect
    data class EditPlaylist(val items: List<PlayableItem>, val index: Int) : UpNextEffect
    /** Persist [list] as the stored queue; [loadAt] is an optional row to load. */
    data class WriteStored(val list: List<PlayableItem>, val loadAt: Int? = null) : UpNextEffect
    /**
     * Carries no data; as a data object, every reference is equal and toString prints just its
     * name.
     */
    data object NeedStored : UpNextEffect
    data class Stale(val action: QueueAction, val from: Int, val to: Int) : UpNextEffect
    data class Result(val result: EnqueueResult) : UpNextEffect
    data object None : UpNextEffect
}
