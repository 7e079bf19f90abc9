package com.talsatix.shared.car

/**
 * How a section is laid out.
 */
enum class CarStyle { GRID, LIST, CATEGORY, ROW }
