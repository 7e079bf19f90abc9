/*
 * Declares one shared catalog constant: a book-genre maximum of sixteen.
 */
package com.talsatix.shared.catalog

const val MAX_BOOK_GENRES = 16
