/*
 * Three-valued reachability flag, where UNKNOWN is a state separate from both ONLINE and DOWN.
 */
package com.talsatix.shared.sync

enum class Reachability {
    UNKNOWN, ONLINE, DOWN,
}
