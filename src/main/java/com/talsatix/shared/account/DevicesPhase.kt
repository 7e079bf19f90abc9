package com.talsatix.shared.account

/** Load state of the device list. */
enum class DevicesPhase { LOADING, READY, OFFLINE, ERROR, UNAVAILABLE }
