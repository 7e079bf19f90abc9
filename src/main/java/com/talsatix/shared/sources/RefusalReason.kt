/*
 * The reasons a refusal can carry; only the constants are defined here.
 */
package com.talsatix.shared.sources

public enum class RefusalReason { SCHEME, HOST, SIZE, REDIRECT, POLICY }
