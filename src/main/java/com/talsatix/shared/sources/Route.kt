package com.talsatix.shared.sources

/** Which route delivered a fetch. */
public enum class Route { LOCAL, DIRECT, SERVER }
