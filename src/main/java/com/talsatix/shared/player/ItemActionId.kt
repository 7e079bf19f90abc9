/*
 * Identifies each item-sheet row; itemActions picks FAVOURITE or UNFAVOURITE and FOLLOW or
 * UNFOLLOW from current state, and always emits PLAY_NEXT with ADD_TO_QUEUE.
 */
package com.talsatix.shared.player

enum class ItemActionId {
    PLAY_NEXT, ADD_TO_QUEUE,
    FAVOURITE, UNFAVOURITE,
    FOLLOW, UNFOLLOW,
    SHARE, DOWNLOAD,
    GO_TO,
    REMOVE,
    SAVE, UNSAVE,
    SUGGEST,
    MARK_PLAYED, MARK_UNPLAYED,
    GO_TO_SHOW,
    PIN, UNPIN,
    MOVE_NEXT, MOVE_UP, MOVE_DOWN,
    NOT_NOW,
    STOP_AFTER,
}
