/*
 * Pairs a variant's URI with its optional bandwidth and codecs.
 */
package com.talsatix.shared.player.hls

data class HlsVariant(val uri: String, val bandwidth: Int?, val codecs: String?)
