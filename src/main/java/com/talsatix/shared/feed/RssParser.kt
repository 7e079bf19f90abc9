/*
 * Turns a feed byte array into a ParsedFeed by first building an in-memory element tree with a
 * bounded XML reader, then reading show fields from the RSS channel or the Atom root and walking
 * its item or entry children into episodes. Field lookups take the first child with a given local
 * name and flatten its text under a character cap. Items are skipped when they lack a date or
 * media URL, are dated too far ahead, or repeat a guid. The kept episodes are sorted newest first
 * and cut to the configured count.
 */
package com.talsatix.shared.feed

import com.talsatix.shared.auth.sha256
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.xml.BoundedXmlReader
import com.talsatix.shared.xml.XmlAttribute
import com.talsatix.shared.xml.XmlEvent
import com.talsatix.shared.xml.XmlLimits

/**
 * Bounded RSS/Atom extractor.
 */
object RssParser {

    /**
     * One element. children holds only elements, while parts interleaves text and elements so that
     * value can rebuild mixed content.
     */
    private class Node(val local: String, val attrs: List<XmlAttribute>) {
        val children = mutableListOf<Node>()
        val parts = mutableListOf<Any>() // String or Node, in document order

        /**
         * Matches on local name only, so prefixed and unprefixed attributes are treated alike;
         * returns a trimmed value, or an empty string when the attribute is absent.
         */
        fun attr(key: String): String = attrs.firstOrNull { it.local == key }?.value?.trim().orEmpty()
        fun first(key: String): Node? = children.firstOrNull { it.local == key }
        /**
         * Concatenates all descendant text depth-first, then trims and truncates; for example, cap
         * 10 and "  hello world " gives "hello worl".
         */
        fun value(cap: Int): String {
            val sb = StringBuilder()
            fun w(n: Node) {
                for (p in n.parts) {
                    // Collection stops once the buffer exceeds cap plus 1024; the return leaves
                    // only the current level, and each parent loop checks the same bound on its
                    // next part.
                    if (sb.length > cap + 1024) return
                    when (p) {
                        is Node -> w(p)
                        is String -> sb.append(p)
                    }
                }
            }
            w(this)
            return sb.toString().trim().let { if (it.length > cap) it.substring(0, cap) else it }
        }

        /**
         * The first image or thumbnail child that has an href, then a url attribute, then url
         * text, wins; logo and then icon text are the fallbacks.
         */
        fun image(cap: Int): String {
            for (c in children) {
                if (c.local == "image" || c.local == "thumbnail") {
                    c.attr("href").ifEmpty { null }?.let { return it }
                    c.attr("url").ifEmpty { null }?.let { return it }
                    c.first("url")?.value(cap)?.ifEmpty { null }?.let { return it }
                }
            }
            for (k in listOf("logo", "icon")) first(k)?.value(cap)?.ifEmpty { null }?.let { return it }
            return ""
        }
    }

    /** Parses an RSS or Atom document into a show and its episodes. */
    fun parse(body: ByteArray, baseUrl: String, limits: FeedLimits = FeedLimits()): ParsedFeed {
        // The root decides the format: rss reads its channel child and item elements, while feed
        // reads the root itself and entry elements.
        val root = buildTree(body, limits.xml)
        val itemTag: String
        val channel: Node? = when (root.local) {
            "rss" -> { itemTag = "item"; root.first("channel") }
            "feed" -> { itemTag = "entry"; root }
            else -> throw FeedError.Invalid("not an RSS or Atom feed")
        }
        // The lazy message block throws FeedError directly, which happens for an rss root with no
        // channel.
        checkNotNull(channel) { throw FeedError.Invalid("no channel") }

        val cap = limits.maxTextChars
        // An alternate <link href> takes precedence over the link element's text.
        fun forShow(vararg k: String) = parseField(channel, cap, *k)
        var website = forShow("link")
        // Stops at the first link whose rel is alternate or missing; links such as rel="self" are
        // passed over.
        for (c in channel.children) {
            if (c.local == "link" && (c.attr("rel") == "alternate" || c.attr("rel") == "") && c.attr("href") != "") {
                website = c.attr("href"); break
            }
        }
        var author = forShow("author", "creator", "webMaster")
        // A nested author name overrides the plain author text; owner name is used only when both
        // are empty.
        channel.first("author")?.let { if (parseField(it, cap, "name") != "") author = parseField(it, cap, "name") }
        if (author == "") channel.first("owner")?.let { author = parseField(it, cap, "name") }

        var language = forShow("language")
        if (language == "") language = channel.attr("lang")
        if (language == "") language = "en"

        val categories = mutableListOf<String>()
        val show = ParsedShow(
            forShow("title"),
            forShow("summary", "description", "subtitle"),
            author,
            FeedUrls.media(channel.image(cap), baseUrl),
            FeedUrls.media(website, baseUrl),
            language,
            categories,
            normalizeShowType(forShow("type")),
        )
        if (show.title.isEmpty()) throw FeedError.Invalid("feed has no title")

        val seen = HashSet<String>()
        val eps = mutableListOf<ParsedEpisode>()
        var skipped = 0
        var seenItems = 0
        // Category children are collected in the same pass, after ParsedShow has already been
        // built with the list.
        for (c in channel.children) {
            if (c.local == "category") addCategory(categories, c)
            if (c.local != itemTag) continue
            seenItems += 1
            // Items past maxItemsParsed still count toward seenItems but are neither parsed nor
            // counted as skipped.
            if (seenItems > limits.maxItemsParsed) continue
            var audio = ""
            var video = ""
            // The first video-typed URL becomes video and the first other URL becomes audio; group
            // contents are searched too.
            for (e in mediaNodes(c)) {
                val raw = when {
                    e.local == "enclosure" || e.local == "content" -> e.attr("url")
                    e.local == "link" && e.attr("rel") == "enclosure" -> e.attr("href")
                    else -> ""
                }
                val u = FeedUrls.media(raw, baseUrl)
                if (u.isEmpty()) continue
                val type = e.attr("type")
                if (type.startsWith("video/") || e.attr("medium") == "video") {
                    if (video == "") video = u
                } else if (audio == "") audio = u
            }
            // A video-only item uses its video URL as audio, so it is not skipped.
            if (audio == "" && video != "") audio = video
            val published = FeedDates.parse(parseField(c, cap, "pubDate", "published", "updated", "date"))
            // Dates more than two days in the future are treated as unusable.
            if (published == null || published >= ocNowMs() + 172_800_000L || audio == "") { skipped += 1; continue }
            // Oversized guids are replaced by a prefixed SHA-256 digest.
            var guid = parseField(c, cap, "guid", "id")
            if (guid.toByteArray().size > 2048) guid = "talsatix:guid:" + hex(sha256(guid.toByteArray()))
            // Without a guid, the audio URL hash is the key, so items that share an enclosure
            // collapse into one.
            if (guid == "") guid = "talsatix:enclosure:" + hex(sha256(audio.toByteArray()))
            // The first item with a given guid is kept and later duplicates count as skipped.
            if (!seen.add(guid)) { skipped += 1; continue }
            val explicit = parseField(c, cap, "explicit").lowercase()
            val sn = positive(parseField(c, cap, "season", "seasonNumber"))
            eps += ParsedEpisode(
                parseField(c, cap, "title").ifEmpty { "Untitled Episode" },
                parseField(c, cap, "summary", "encoded", "description", "content"),
                audio,
                video,
                FeedUrls.media(c.image(cap), baseUrl),
                guid,
                published,
                FeedDates.duration(parseField(c, cap, "duration")),
                positive(parseField(c, cap, "episode", "episodeNumber")),
                sn?.takeIf { it in 1..10000 } ?: 1,
                explicit == "yes" || explicit == "true" || explicit == "1",
                parseField(c, cap, "episodeType").ifEmpty { "full" },
            )
        }
        // Feeds with items but no usable episode are invalid.
        if (seenItems > 0 && eps.isEmpty()) throw FeedError.Invalid("feed has no usable episode")
        // Sorts newest first before cutting to maxEpisodesKept, so the oldest episodes are the
        // ones dropped.
        return ParsedFeed(show, eps.sortedByDescending { it.published }.take(limits.maxEpisodesKept), skipped)
    }

    private fun normalizeShowType(v: String): String =
        v.trim().lowercase().takeIf { it == "serial" || it == "episodic" } ?: ""

    /** Accepts an optional leading '+' followed by digits, up to Int.MAX_VALUE. */
    private fun positive(raw: String): Int? {
        val digits = if (raw.startsWith("+")) raw.substring(1) else raw
        if (digits.isEmpty() || !digits.all { it in '0'..'9' }) return null
        // "+12" gives 12 and "0" gives 0; "3000000000" fits a Long but exceeds Int.MAX_VALUE, so
        // it yields null.
        val n = digits.toLongOrNull() ?: return null
        return if (n <= Int.MAX_VALUE) n.toInt() else null
    }

    private fun hex(bytes: ByteArray): String {
        // Emits two lowercase digits per byte, high nibble first; 0xAB becomes "ab".
        val d = "0123456789abcdef"; val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) { val v = b.toInt() and 0xFF; sb.append(d[v shr 4]).append(d[v and 0xF]) }
        return sb.toString()
    }

    /** All children plus the contents of nested group elements, in document order. */
    private fun mediaNodes(n: Node): List<Node> {
        val out = mutableListOf<Node>()
        out.addAll(n.children)
        // Group nodes stay in the output themselves, and their children follow all of the direct
        // children.
        for (c in n.children) if (c.local == "group") out += mediaNodes(c)
        return out
    }

    private fun buildTree(body: ByteArray, limits: XmlLimits): Node {
        // The stack mirrors the open elements, and the first start event becomes the root; text
        // outside any element is dropped.
        val reader = BoundedXmlReader(body, limits); var root: Node? = null; val stack = ArrayList<Node>()
        while (true) {
            when (val e = reader.next() ?: break) {
                is XmlEvent.Start -> {
                    val n = Node(e.local, e.attributes)
                    if (stack.isEmpty()) root = n else { stack.last().children.add(n); stack.last().parts.add(n) }
                    stack.add(n)
                }
                XmlEvent.End -> stack.removeAt(stack.size - 1)
                is XmlEvent.Text -> stack.lastOrNull()?.parts?.add(e.text)
            }
        }
        return root ?: throw FeedError.Invalid("empty document")
    }

    private fun parseText(n: Node?, cap: Int): String = n?.value(cap).orEmpty()
    private fun parseField(n: Node, cap: Int, vararg keys: String): String {
        // An empty element does not end the search; the next key is tried.
        for (k in keys) parseText(n.first(k), cap).takeIf { it.isNotEmpty() }?.let { return it }
        return ""
    }

    private fun addCategory(categories: MutableList<String>, n: Node) {
        if (n.local != "category") return
        // Uses the text attribute, then term, then only the element's own text segments, ignoring
        // text inside nested elements.
        var value = n.attr("text").ifEmpty { n.attr("term") }
        if (value == "") value = n.parts.filterIsInstance<String>().joinToString("").trim()
        if (value != "") categories += value
        // Nested categories are appended after their parent, in document order.
        for (c in n.children) addCategory(categories, c)
    }
}
