/*
 * Result of parseId3: TIT2 title and TPE1 artist, each null unless decoded, plus frame ids in tag
 * order.
 */
package com.talsatix.shared.player

data class Id3Text(val title: String?, val artist: String?, val frames: List<String>)
