package com.talsatix.shared.xml

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Resource ceilings applied during XML parsing.
 *
 * @property maxBytes Maximum input size in bytes.
 * @property maxDepth Maximum element nesting depth.
 * @property maxAttributes Maximum attributes per element.
 * @property maxNodes Maximum total XML nodes.
 * @property maxNameLength Maximum length for element/attribute names.
 * @property time Maximum parsing duration.
 */
data class XmlLimits(
    val maxBytes: Int = 16 * 1024 * 1024,
    val maxDepth: Int = 64,
    val maxAttributes: Int = 64,
    val maxNodes: Int = 250_000,
    val maxNameLength: Int = 256,
    val time: Duration = 5.toDuration(DurationUnit.SECONDS),
)
