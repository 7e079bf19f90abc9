package com.talsatix.shared.account

/**
 * Where the shown preferences stand. UNAVAILABLE means no open editor exists.
 */
enum class PrefsPhase { LOADING, READY, OFFLINE, ERROR, UNAVAILABLE }
