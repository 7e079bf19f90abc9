package com.talsatix.shared.create

/**
 * An in-progress, unsubmitted station: its stable [key] plus whatever the
 * contributor has typed.
 */
data class StationDraft(
    val key: String,
    // Every field defaults to blank.
    val name: String = "",
    val streamUrl: String = "",
    val website: String = "",
    val frequency: String = "",
    val country: String = "",
    val countryName: String = "",
    val state: String = "",
    val city: String = "",
    val genre: String = "",
    val language: String = "",
    val description: String = "",
    val submitterName: String = "",
    val submitterEmail: String = "",
    val notes: String = "",
) {
    /** The text for [field] — the one lookup table form code indexes by enum. */
    fun value(field: SubmitField): String = when (field) {
        // With no else branch, a new SubmitField won't compile until it is mapped here and in
        // with. countryName has no entry, so value, with and isBlank never see it.
        SubmitField.NAME -> name
        SubmitField.STREAM_URL -> streamUrl
        SubmitField.WEBSITE -> website
        SubmitField.FREQUENCY -> frequency
        SubmitField.COUNTRY -> country
        SubmitField.STATE -> state
        SubmitField.CITY -> city
        SubmitField.GENRE -> genre
        SubmitField.LANGUAGE -> language
        SubmitField.DESCRIPTION -> description
        SubmitField.SUBMITTER_NAME -> submitterName
        SubmitField.SUBMITTER_EMAIL -> submitterEmail
        SubmitField.NOTES -> notes
    }

    /** A copy with [field] set to [text] — the mutation twin of [value]. */
    fun with(field: SubmitField, text: String): StationDraft = when (field) {
        // Each branch returns a new copy with key and every other field unchanged; the receiver is
        // never modified.
        SubmitField.NAME -> copy(name = text)
        SubmitField.STREAM_URL -> copy(streamUrl = text)
        SubmitField.WEBSITE -> copy(website = text)
        SubmitField.FREQUENCY -> copy(frequency = text)
        SubmitField.COUNTRY -> copy(country = text)
        SubmitField.STATE -> copy(state = text)
        SubmitField.CITY -> copy(city = text)
        SubmitField.GENRE -> copy(genre = text)
        SubmitField.LANGUAGE -> copy(language = text)
        SubmitField.DESCRIPTION -> copy(description = text)
        SubmitField.SUBMITTER_NAME -> copy(submitterName = text)
        SubmitField.SUBMITTER_EMAIL -> copy(submitterEmail = text)
        SubmitField.NOTES -> copy(notes = text)
    }

    /** True when every [SubmitField] value is blank. */
    fun isBlank(): Boolean = SubmitField.entries.all { value(it).isBlank() }
}
