/*
 * Decides whether a stream's artist and title describe station chatter such as jingles, ads or ids
 * rather than a song. The title is tested first against a normalized word list, two
 * language-specific slogan patterns and the shared BOTH patterns. The artist is then tested
 * against its own shorter list and BOTH only. A match in either field is enough.
 */
package com.talsatix.shared.player.titles

// ASCII whitespace character class used inside the patterns below
private const val S = "[ \\t\\n\\u000C\\r]"

/**
 * Entries go through normalizeTrack so that lookups compare normalized forms on both sides, and
 * the whole title must equal an entry.
 */
private val TITLE_CHATTER = setOf(
    "station id", "station identification", "station ident", "jingle", "jingles",
    "sweeper", "promo", "promos", "commercial", "commercials", "commercial break",
    "ad break", "advert", "adverts", "advertisement", "advertisements", "ads", "spot",
    "spots", "id", "werbung", "werbeblock", "werbespot", "senderkennung",
    "publicidad", "anuncio", "anuncios", "cuña", "cuna", "cuña publicitaria",
    "espacio publicitario", "identificación de emisora", "publicidade", "propaganda",
    "comercial", "vinheta", "intervalo comercial",
    "publicité", "publicite", "pub", "pubblicità", "pubblicita", "spot pubblicitario",
    "sigla",
    "реклама", "рекламный блок", "рекламная пауза", "джингл", "заставка", "анонс",
    "анонсы", "позывные",
    "reklama", "reklamy", "blok reklamowy", "jingiel", "reklam", "reklamlar",
    "reklam arası", "reclame", "reclameblok",
).map { normalizeTrack(it) }.toSet()

private val ARTIST_CHATTER = setOf(
    "jingle", "jingles", "promo", "promos", "advert", "adverts", "advertisement",
    "commercial", "commercials", "station id",
    "werbung", "werbeblock", "publicidad", "cuña",
    "publicidade", "propaganda", "vinheta", "publicité", "pubblicità",
    "реклама", "джингл", "анонс",
    "reklama", "reklamy", "reklam", "reklamlar", "reclame", "reclameblok",
).map { normalizeTrack(it) }.toSet()

private fun ci(pattern: String): Regex = Regex(pattern, RegexOption.IGNORE_CASE)

/**
 * This needs the whole title, e.g. "Die besten Hits non-stop!": an article, then
 * beste/besten/bester, then one to three words, then non-stop and optional trailing punctuation.
 */
private val SLOGAN_DE = ci(
    "^(?:der|die|das)$S+beste[nr]?$S+\\p{L}+(?:$S+\\p{L}+){0,2}$S+non-?stop[ \\t\\n\\u000C\\r!.]*\\z",
)
/**
 * These phrases can match anywhere, but only as whole phrases, since a letter may not touch either
 * end.
 */
private val PROMO_PL = ci(
    "(?:^|[^\\p{L}])(?:pobierz$S+ap\\p{L}+|słuchaj$S+wszędzie)(?:[^\\p{L}]|\\z)",
)

// Patterns checked against both the title and the artist: audio file names,
// numbered jingle/promo ids and upper-case underscore identifiers
private val BOTH = listOf(
    ci("""\.(?:aac|mp3|m4a|ogg|opus|wav|flac|wma)$S*\z"""),
    ci("^(?:jingle|jingl|promo|spot|sweeper|ident|bumper|liner|stinger|trailer|werbung|reklama|reklam|publicidad|джингл|заставка|анонс|ролик|реклама)[ \\t\\n\\u000C\\r_.\\-]*[0-9]+\\z"),
    Regex("(?:^|[^\\p{L}\\p{N}_])(?:[\\p{Lu}\\p{N}]{2,}(?:_[\\p{Lu}\\p{N}]+)*_\\p{N}[\\p{Lu}\\p{N}]*|[\\p{Lu}\\p{N}]{2,}(?:_[\\p{Lu}\\p{N}]+){2,})(?:[^\\p{L}\\p{N}_]|\\z)"),
)

/**
 * A field that is blank after goTrimSpace skips its checks, so two blank fields give false. Of the
 * BOTH patterns, only the third is case-sensitive: "SPOT_2" and "AD_BREAK_LONG" match, while
 * "Radio_Id" does not.
 */
fun isNonMusicChatter(artist: String, title: String): Boolean {
    val a = goTrimSpace(artist)
    val t = goTrimSpace(title)
    if (t.isNotEmpty()) {
        if (normalizeTrack(t) in TITLE_CHATTER) return true
        if (SLOGAN_DE.containsMatchIn(t) || PROMO_PL.containsMatchIn(t)) return true
        if (BOTH.any { it.containsMatchIn(t) }) return true
    }
    if (a.isNotEmpty()) {
        if (normalizeTrack(a) in ARTIST_CHATTER) return true
        if (BOTH.any { it.containsMatchIn(a) }) return true
    }
    return false
}
