package com.talsatix.shared.nearby

/** Whether a device fix is used or the location is estimated. */
enum class NearbyMode { DEVICE, ESTIMATE }
