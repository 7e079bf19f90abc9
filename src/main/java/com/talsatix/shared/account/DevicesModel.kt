package com.talsatix.shared.account

data class DevicesModel(
    val phase: DevicesPhase = DevicesPhase.LOADING,
    val devices: List<DeviceRow> = emptyList(),
    val limit: Int? = null,
    val revokeOthersAtMs: Long? = null,
) {
    /**
     * The first row flagged current wins; null if none is.
     */
    val current: DeviceRow? get() = devices.firstOrNull { it.current }

    /** All devices but the current one, most recently used first. */
    val others: List<DeviceRow>
        get() = devices.filter { !it.current }
            .sortedByDescending { it.lastUsedAtMs ?: (it.createdAtMs ?: 0L) }

    /** No device other than the current one is listed. Only true once loaded. */
    val onlyThis: Boolean get() = phase == DevicesPhase.READY && others.isEmpty()

    /**
     * Whether "revoke all others" applies: at least two devices are listed and
     * at least one of them is not the current one.
     */
    val showRevokeOthers: Boolean
        get() = phase == DevicesPhase.READY && devices.size >= 2 && others.isNotEmpty()

    /** Still before the time at which other devices may be revoked. */
    fun waiting(now: Long): Boolean =
        revokeOthersAtMs?.let { now < it } ?: false

    /**
     * Only possible once the list has loaded and no revoke cooldown is running.
     */
    fun canRevoke(now: Long): Boolean = phase == DevicesPhase.READY && !waiting(now)

    /**
     * Enter the loading state, unless a loaded list is already shown.
     */
    fun loading(): DevicesModel =
        // Re-loading an already-READY list keeps it.
        if (phase == DevicesPhase.READY) this else copy(phase = DevicesPhase.LOADING)

    /**
     * Builds a fresh model, so a cooldown set by waitingUntil is replaced by the server's value,
     * or cleared when that is null.
     */
    fun loaded(list: DeviceList): DevicesModel =
        DevicesModel(
            phase = DevicesPhase.READY,
            devices = list.devices,
            limit = list.limit,
            revokeOthersAtMs = list.revokeOthersAtMs,
        )

    /**
     * Replaces the whole model, so devices, limit and any cooldown shown before are dropped, even
     * from a READY list.
     */
    fun failed(offline: Boolean): DevicesModel =
        DevicesModel(phase = if (offline) DevicesPhase.OFFLINE else DevicesPhase.ERROR)

    fun unavailable(): DevicesModel = DevicesModel(phase = DevicesPhase.UNAVAILABLE)

    /**
     * Enter the post-revoke-of-others cooldown. Without a hint from the server,
     * a cooldown of one day from [now] is assumed.
     */
    fun waitingUntil(availableAtMs: Long?, now: Long): DevicesModel =
        copy(revokeOthersAtMs = availableAtMs ?: (now + DAY_MS))

    companion object {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms; the 24L keeps the product in Long.
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
