/*
 * Enumerates three settings, LIBRARY, TOP and OFF, with no attached logic.
 */
package com.talsatix.shared.show

enum class NewEpisodes { LIBRARY, TOP, OFF }
