package com.talsatix.shared.account

/**
 * The preferences screen's whole state. Every mutation returns a new model;
 * none of them throws.
 */
data class PrefsModel(
    val phase: PrefsPhase = PrefsPhase.LOADING,
    /** Settings the server model reported (or optimistic toggles), by key. */
    val values: Map<String, Boolean> = emptyMap(),
    val language: LanguageState? = null,
    val pending: Set<String> = emptySet(),
    val languagePending: Boolean = false,
) {
    /**
     * A key the server never reported reads as the setting's own fallback.
     */
    fun value(def: SettingDef): Boolean = values[def.key] ?: def.fallback

    fun isPending(key: String): Boolean = key in pending

    /** The screen is (re)loading the preferences. */
    fun loading(): PrefsModel =
        if (phase == PrefsPhase.READY) this else copy(phase = PrefsPhase.LOADING)

    /** The preferences arrived: the editor is open. */
    fun loaded(
        settings: Map<String, Boolean>,
        language: LanguageState?,
    ): PrefsModel = PrefsModel(
        phase = PrefsPhase.READY,
        values = settings,
        language = language,
    )

    /** Loading failed; [offline] separates "can't reach" from a bad answer. */
    fun failed(offline: Boolean): PrefsModel =
        PrefsModel(phase = if (offline) PrefsPhase.OFFLINE else PrefsPhase.ERROR)

    /**
     * Drops all values and the language.
     */
    fun unavailable(): PrefsModel = PrefsModel(phase = PrefsPhase.UNAVAILABLE)

    /** Optimistic toggle; unchanged while the key is already pending. */
    fun toggled(
        key: String,
        to: Boolean,
    ): PrefsModel {
        // A second flip while one is in flight is dropped, so each key has at most one outstanding
        // change to settle or roll back.
        if (key in pending) return this
        return copy(values = values + (key to to), pending = pending + key)
    }

    /**
     * Keeps the optimistic value; only the pending mark is cleared.
     */
    fun settled(key: String): PrefsModel = copy(pending = pending - key)

    /** Roll a failed toggle back to what the server holds. */
    fun rolledBack(
        key: String,
        previous: Boolean,
    ): PrefsModel = copy(
        values = values + (key to previous),
        pending = pending - key,
    )

    /** Optimistic language pick, keeping the last effective language. */
    fun languageChosen(code: String?): PrefsModel =
        copy(
            language = LanguageState(preferred = code, effective = language?.effective),
            languagePending = true,
        )

    /**
     * A null state keeps the optimistic pick, whose effective language was carried over.
     */
    fun languageSettled(state: LanguageState?): PrefsModel =
        copy(
            language = state ?: language,
            languagePending = false,
        )

    /**
     * Restores the given state wholesale, so null clears the language.
     */
    fun languageRolledBack(previous: LanguageState?): PrefsModel =
        copy(
            language = previous,
            languagePending = false,
        )
}
