/*
 * The outcome of one run call: refreshed, skipped as fresh, or skipped as busy.
 */
package com.talsatix.shared.sources

public enum class PhoneRefreshResult { RAN, FRESH, BUSY }
