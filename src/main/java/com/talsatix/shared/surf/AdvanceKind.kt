package com.talsatix.shared.surf

/** The full per-kind budget, in ms. */
enum class AdvanceKind(val budgetMs: Long) {
    /**
     * SurfAdvance spans max(budget, warning), so a budget shorter than the warning span never cuts
     * the warning short.
     */
    RADIO(25_000),
    PODCAST(180_000),
    BOOK(30_000);
}
