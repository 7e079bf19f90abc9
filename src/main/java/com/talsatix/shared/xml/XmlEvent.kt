package com.talsatix.shared.xml

/** One structural XML event from [BoundedXmlReader]. */
internal sealed interface XmlEvent {
    data class Start(val name: String, val attributes: List<XmlAttribute>) : XmlEvent {
        /** Name with any namespace prefix stripped. */
        val local: String get() = name.substringAfter(':')
    }
    /**
     * Carries no name. Matching against the start tag is done by the reader.
     */
    data object End : XmlEvent
    data class Text(val text: String) : XmlEvent
}
