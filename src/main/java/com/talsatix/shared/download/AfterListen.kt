/*
 * Stores the after-listen flag as "1" or "0"; null or any other stored value reads as on.
 */
package com.talsatix.shared.download

object AfterListen {
    const val KEY = "download.afterListen"
    fun isOn(stored: String?): Boolean = stored != "0"
    fun storedValue(on: Boolean): String = if (on) "1" else "0"
}
