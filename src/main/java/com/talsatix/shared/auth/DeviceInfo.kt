/*
 * Holds a device's id, name and creation time, each as plain strings.
 */
package com.talsatix.shared.auth

data class DeviceInfo(val id: String, val name: String, val createdAt: String)
