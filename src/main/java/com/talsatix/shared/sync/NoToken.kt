package com.talsatix.shared.sync

/**
 * Thrown when a request needs a device token and none exists.
 */
public class NoToken : RuntimeException("no device token for this request")
