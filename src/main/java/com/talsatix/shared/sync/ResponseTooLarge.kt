/*
 * Unchecked exception that takes no arguments and always carries the same fixed message.
 */
package com.talsatix.shared.sync

class ResponseTooLarge : RuntimeException("response body over the cap")
