package com.talsatix.shared.sources.radiobrowser

/**
 * Proč Radio Browser zrovna „neodpovídá“.
 */
enum class RbOff {
    OFF,
    BUDGET,
    FAILED,
}
