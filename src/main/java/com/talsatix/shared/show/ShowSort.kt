/*
 * Sort orders requested for a show page's episode list.
 */
package com.talsatix.shared.show

/**
 * OTHER sends no sort parameter and isn't among the offered choices.
 */
enum class ShowSort { NEWEST, OLDEST, SERIES, OTHER }
