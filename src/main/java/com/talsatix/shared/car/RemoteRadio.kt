package com.talsatix.shared.car

/**
 * Radio — which station list remote NEXT / PREVIOUS cycles while a station plays,
 * or OFF to disable station navigation.
 */
enum class RemoteRadio(val wire: String, val label: CarStr) {
    /**
     * Wire values are stored; unknown ones parse back to FAVOURITES, the default.
     */
    FAVOURITES("FAVOURITES", CarStr.CAR_REMOTE_FAVOURITES),
    RECENTS   ("RECENTS",    CarStr.CAR_REMOTE_RECENTS),
    OFF       ("OFF",        CarStr.CAR_REMOTE_OFF),
}
