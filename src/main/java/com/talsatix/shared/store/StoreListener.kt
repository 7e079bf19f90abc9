package com.talsatix.shared.store

/** Listener notified when the store changes. */
fun interface StoreListener {
    /**
     * Carries no details; a listener rereads the store to see changes.
     */
    fun changed()
}
