/*
 * Events that can start a refresh; BACKGROUND selects the phone background budget.
 */
package com.talsatix.shared.sources

public enum class RefreshTrigger { LAUNCH, FOREGROUND, BACKGROUND }
