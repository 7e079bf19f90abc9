package com.talsatix.shared.create

/**
 * One of the editable fields of a [StationDraft]; [wire] is the field's name
 * in the stored JSON.
 */
enum class SubmitField(val wire: String) {
    /**
     * Changing a wire name makes previously stored drafts lose that field on decode.
     */
    NAME("name"),
    STREAM_URL("streamUrl"),
    WEBSITE("website"),
    FREQUENCY("frequency"),
    COUNTRY("country"),
    STATE("state"),
    CITY("city"),
    GENRE("genre"),
    LANGUAGE("language"),
    DESCRIPTION("description"),
    SUBMITTER_NAME("submitterName"),
    SUBMITTER_EMAIL("submitterEmail"),
    NOTES("notes"),
}
