package com.talsatix.shared.catalog

/** The greeting to show, by time of day. */
enum class GreetingSlot { HELLO, MORNING, AFTERNOON, EVENING, NIGHT }
