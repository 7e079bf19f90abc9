/*
 * Enumerates whether auto downloads are held back, and whether by the cap or by free space.
 */
package com.talsatix.shared.download

enum class AutoHeld { NONE, CAP, SPACE }
