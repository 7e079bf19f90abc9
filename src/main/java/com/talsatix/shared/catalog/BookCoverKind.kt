package com.talsatix.shared.catalog

/// Which cover a book wears: real art, or a generated plate.
enum class BookCoverKind {
    /**
     * Any read-back kind other than "g" becomes ART.
     */
    ART,
    GENERATED
}
