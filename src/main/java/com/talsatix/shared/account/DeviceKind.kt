package com.talsatix.shared.account

/** The kind of a signed-in device. */
enum class DeviceKind { PHONE, COMPUTER }
