package com.talsatix.shared.sync

/** Why a sync pass stopped: the connection is DOWN, credentials were rejected
 *  (UNAUTHORIZED), or local storage is full (DISK_FULL). */
enum class StopReason { DOWN, UNAUTHORIZED, DISK_FULL }
