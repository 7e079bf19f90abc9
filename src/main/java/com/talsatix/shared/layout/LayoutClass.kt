/*
 * Window size classes that layoutClass picks from width and height.
 */
package com.talsatix.shared.layout

/**
 * Short height wins: 700x400dp gives COMPACT_HEIGHT, not MEDIUM.
 */
enum class LayoutClass { COMPACT, COMPACT_HEIGHT, MEDIUM, EXPANDED }
