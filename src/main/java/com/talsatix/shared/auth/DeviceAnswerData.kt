/*
 * Pairs one device record with its owner in a single immutable value.
 */
package com.talsatix.shared.auth

data class DeviceAnswerData(val device: DeviceInfo, val user: DeviceOwner)
