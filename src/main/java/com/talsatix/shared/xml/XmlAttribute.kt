package com.talsatix.shared.xml

/** One attribute of a start tag. */
internal data class XmlAttribute(val name: String, val value: String) {
    /** Name with any namespace prefix stripped: `xml:lang` gives `lang`. */
    val local: String get() = name.substringAfter(':')
}
