/*
 * Holds one shared constant, a recommendation cap set to ten.
 */
package com.talsatix.shared.show

const val MAX_RECOMMENDATIONS = 10
