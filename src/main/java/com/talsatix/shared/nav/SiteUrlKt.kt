@file:kotlin.jvm.JvmName("SiteUrlKt")

package com.talsatix.shared.nav

import com.talsatix.shared.auth.SignInFlow

/**
 * Map an app language onto the site's locale tag, or null when the resulting
 * tag isn't one of [SignInFlow.LOCALES]. `pt` resolves to `pt-BR` and `zh` to
 * `zh-CN`; every other language is used as-is.
 */
fun siteLocaleFor(language: String): String? {
    // A value already in tag form, e.g. "pt-BR", passes through unchanged.
    val tag = when (language) {
        "pt" -> "pt-BR"
        "zh" -> "zh-CN"
        else -> language
    }
    return tag.takeIf { it in SignInFlow.LOCALES }
}

/**
 * Resolve a canonical `path` (e.g. `/podcast/kindred-light`) against the site's locale
 * routing: English lives at the bare path, every other locale in [SignInFlow.LOCALES]
 * under `/<locale>`. Pass `null` to always get the English (canonical) URL.
 */
fun siteUrl(path: String, siteLocale: String?): String {
    // "en" never gets a prefix, and an unlisted locale falls back to the bare English path instead
    // of failing.
    val prefix = siteLocale?.takeIf { it != "en" && it in SignInFlow.LOCALES }?.let { "/$it" } ?: ""
    // The path is appended as-is, so it must start with "/".
    return "https://$SITE_HOST$prefix$path"
}
