package com.talsatix.shared.collections

/** Hub filters; [key] matches the value returned by [collectionTypeKey]. */
enum class CollectionFilter(val key: String) {
    /**
     * Keys are singular so they equal collectionTypeKey output, not enum names.
     */
    ALL("all"), RADIO("radio"), PODCASTS("podcast"), AUDIOBOOKS("audiobook"), MUSIC("music");
}
