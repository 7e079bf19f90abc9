package com.talsatix.shared.net

/**
 * Network mode for background downloads. [NetKind.MANUAL] downloads ignore this and always run.
 * Stored under the setting [NET_SETTING_BACKGROUND]; the default is [UNMETERED_ONLY].
 */
enum class BackgroundNet(val wire: String) {
    UNMETERED_ONLY("UNMETERED_ONLY"),
    ANY("ANY"),
    ;

    /**
     * parse matches wire exactly and case-sensitively; null or unknown text yields UNMETERED_ONLY,
     * never ANY.
     */
    companion object {
        /** Decodes a stored wire value, falling back to the safe default for missing/garbled. */
        fun parse(raw: String?): BackgroundNet = entries.firstOrNull { it.wire == raw } ?: UNMETERED_ONLY
    }
}
