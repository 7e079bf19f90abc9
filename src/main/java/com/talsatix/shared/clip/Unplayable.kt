/*
 * Six Unplayable codes; declaration order sets each constant's ordinal and comparison order.
 */
package com.talsatix.shared.clip

enum class Unplayable { NOT_FOUND, NO_OUTLINE, TIMEOUT, CUT_CHANGED, LOAD, UNAVAILABLE }
