/*
 * Supplies the JVM StoreLock, a new ReentrantStoreLock on each call.
 */
package com.talsatix.shared.store

fun newStoreLock(): StoreLock = ReentrantStoreLock()
