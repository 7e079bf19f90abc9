package com.talsatix.shared.feed

/** Why a feed body was refused by the bounded XML reader or the feed parser. */
sealed class FeedError(message: String) : Exception(message) {
    /** Malformed XML, or a document that is not a usable RSS or Atom feed. */
    class Invalid(message: String) : FeedError(message)

    /** Over one of the size limits (bytes, elements, attributes, name length). */
    class TooLarge(message: String) : FeedError(message)

    /** The declared encoding is not one the reader decodes. */
    class UnsupportedEncoding(val encoding: String) : FeedError("unsupported encoding $encoding")

    /** A DOCTYPE or other declaration, which is never read. */
    class Dtd : FeedError("DOCTYPE not allowed")

    /** Elements nested deeper than the limit. */
    class TooDeep : FeedError("elements nested too deep")

    /** Parsing took longer than the limit. */
    class TimedOut : FeedError("parse timed out")
}
