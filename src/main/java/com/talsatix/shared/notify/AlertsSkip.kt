package com.talsatix.shared.notify

/** Why a background wake defers its alerts check. */
enum class AlertsSkip { SIGNED_OUT, OFFLINE, DISABLED, TOO_SOON }
