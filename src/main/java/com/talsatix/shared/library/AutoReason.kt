/*
 * Defines the closed set of three reason tags an AutoItem carries.
 */
package com.talsatix.shared.library

enum class AutoReason { RESUME, NEW, BOOK }
