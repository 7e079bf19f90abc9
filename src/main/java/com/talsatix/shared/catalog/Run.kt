package com.talsatix.shared.catalog

/** A run of text sharing one style; [url] is the link it belongs to, if any. */
internal class Run(var text: String, val bold: Boolean, val italic: Boolean, val url: String?)
