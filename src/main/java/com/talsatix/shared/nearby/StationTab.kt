/*
 * Lists three station tabs, each carrying the lowercase string it is written as on the wire.
 */
package com.talsatix.shared.nearby

enum class StationTab(val wire: String) {
    NEARBY("nearby"),
    RANKED("ranked"),
    YOURS("yours"),
}
