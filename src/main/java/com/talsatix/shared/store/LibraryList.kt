/*
 * Names the lists that a library entry can belong to.
 */
package com.talsatix.shared.store

enum class LibraryList {
    FAVOURITE_STATION, FAVOURITE_BOOK, SUBSCRIPTION, QUEUE, RECENT, LAST_PLAYED, RECENT_REMOVED,
}
