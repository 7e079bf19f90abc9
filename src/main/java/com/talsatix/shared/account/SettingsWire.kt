package com.talsatix.shared.account

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// `/api/v2/user/settings` carries the privacy and notification objects;
// `/api/v2/user/language` the preferred language.

private const val SETTINGS = "/api/v2/user/settings"

private const val LANGUAGE = "/api/v2/user/language"

/** Every toggle: its key, the wire section it lives in, its group and its default. */
val SETTING_DEFS: List<SettingDef> = listOf(
    SettingDef("profilePublic", SettingsSection.PRIVACY, SettingsGroup.PROFILE, true),
    SettingDef("searchIndexed", SettingsSection.PRIVACY, SettingsGroup.PROFILE, true),
    SettingDef("allowFollows", SettingsSection.PRIVACY, SettingsGroup.PROFILE, true),
    SettingDef("showAbout", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showStats", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showListeningHistory", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showHeatmap", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showPodcasts", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showAudiobooks", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showPlaylistsPublic", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showBadges", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showPosts", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showActivity", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("showFollows", SettingsSection.PRIVACY, SettingsGroup.CARDS, true),
    SettingDef("communityInvitations", SettingsSection.ALERTS, SettingsGroup.ALERTS, true),
    SettingDef("stationLiveNotifications", SettingsSection.ALERTS, SettingsGroup.ALERTS, true),
)

/** The language codes accepted as a stored email language. */
val EMAIL_LANGUAGES: List<String> = listOf(
    "en", "es", "fr", "de", "it", "pt-BR", "pl", "ru", "tr", "ar", "hi", "ja", "ko", "zh-CN",
)

/** GET account privacy + notification settings. */
fun settingsRequest(account: AccountId): SyncRequest = SyncRequest(account, "GET", SETTINGS, null, null, true)

/** Write ONE flag, sending only its section. */
fun settingWriteRequest(account: AccountId, def: SettingDef, value: Boolean): SyncRequest = SyncRequest(
    account = account, method = "PUT", path = SETTINGS,
    jsonBody = buildJsonObject { put(def.section.wire, buildJsonObject { put(def.key, value) }) }.toString(),
    null, true,
)

/** GET language preference. */
fun languageRequest(account: AccountId): SyncRequest = SyncRequest(account, "GET", LANGUAGE, null, null, true)

/** Write the email language (null sends a JSON null). */
fun languageWriteRequest(account: AccountId, code: String?): SyncRequest = SyncRequest(
    account = account, method = "PUT", path = LANGUAGE,
    jsonBody = buildJsonObject { if (code == null) put("preferredLanguage", JsonNull) else put("preferredLanguage", code) }.toString(),
    null, true,
)

/**
 * Invalid JSON and a valid non-object top level (array, string, number) both yield null.
 */
private fun root(body: String): JsonObject? =
    try { Json.parseToJsonElement(body) as? JsonObject } catch (_: Exception) { null }

/**
 * Settings body → key to current value for every [SETTING_DEFS] toggle. Absent
 * or malformed fields fall back to the default.
 */
fun parseSettings(body: String): Map<String, Boolean>? {
    // An unreadable body gives null, not an all-default map, so callers can tell a failed read
    // from a response with no toggles.
    val o = root(body) ?: return null
    // The result always has one entry per def key, even when the body has no sections at all.
    return SETTING_DEFS.associate { d ->
        val section = o[d.section.wire] as? JsonObject
        val v = section?.get(d.key) as? JsonPrimitive
        // A JSON null, number or other non-boolean value falls back to the def's default rather
        // than failing the whole parse.
        d.key to (v?.booleanOrNull ?: d.fallback)
    }
}

/**
 * Language read. Validates the stored code against the fixed email list
 * ([EMAIL_LANGUAGES]); anything off-list reads as null.
 */
fun parseLanguage(body: String): LanguageState? {
    val o = root(body) ?: return null
    // Only an exact, case-sensitive match survives. For example, "pt-BR" is kept, while "pt-br", a
    // number or a JSON null all read as null.
    val stored = (o["preferredLanguage"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?.takeIf { it in EMAIL_LANGUAGES }
    // Unlike the stored code, "effective" is not checked against the email list and passes through
    // as sent.
    val raw = (o["effective"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    return LanguageState(stored, raw)
}
