package com.talsatix.shared.account

/**
 * Where the shown preferences stand. UNAVAILABLE means no open editor exists.
 */
internal enum class PrefsPhase { LOADING, READY, OFFLINE, ERROR, UNAVAILABLE }
