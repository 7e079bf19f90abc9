package com.talsatix.shared.catalog

/**
 * Builds NoteBlocks from text calls, keeping the total characters of all blocks within max; once
 * full is set, later text and blocks are ignored.
 */
internal class Parser(val max: Int, val durationSeconds: Long?) {
    val blocks = ArrayList<NoteBlock>()
    private var total = 0
    var full = false

    // The block being built.
    private val runs = ArrayList<Run>()
    // A space or line break was seen but not yet committed: decided at the next visible character.
    private var pendingSpace = false
    private var bullet = false

    // Emphasis depth: the style is on while the count is above zero. The current link, if any.
    var bold = 0
    var italic = 0
    var url: String? = null

    private fun hasContent(): Boolean = runs.isNotEmpty()

    fun text(raw: String) {
        if (full) return
        val text = decode(raw)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Whitespace only becomes a space once something has been written to the block.
                c == ' ' || c == '\n' || c == '\r' || c == '\t' ||
                    c == '\u00A0' || c == '\u000C' -> {
                    // Leading whitespace in a block is dropped, and a run of whitespace counts
                    // once.
                    if (hasContent()) pendingSpace = true
                }
                // Control characters vanish.
                c.code <= 0x1F || c.code == 0x7F || c.code in 0x80..0x9F -> Unit
                else -> {
                    if (pendingSpace) {
                        // One space; it keeps the style only when it continues the same link.
                        append(" ", plain = url == null || runs.lastOrNull()?.url != url)
                    }
                    append(c.toString())
                    pendingSpace = false
                }
            }
            i++
        }
    }

    /** Adds [s] to the last run if the style matches, else starts a new run; [plain] drops all style. */
    private fun append(s: String, plain: Boolean = false) {
        val b = if (plain) false else bold > 0
        val k = if (plain) false else italic > 0
        val link = if (plain) null else url
        val last = runs.lastOrNull()
        if (last != null && last.bold == b && last.italic == k && last.url == link) {
            last.text += s
        } else {
            runs.add(Run(s, b, k, link))
        }
    }

    /** Ends the current block and marks the next one as a bullet. */
    fun startBullet() {
        flush()
        bullet = true
    }

    /** Commits the built runs as a finished block, counted against the budget. */
    fun flush() {
        // Cleared even for an empty block, so trailing whitespace never carries into the next
        // block.
        pendingSpace = false
        if (runs.isEmpty()) return
        // Copied because runs is reused for the next block.
        val taken = ArrayList(runs)
        runs.clear()
        val wasBullet = bullet
        bullet = false
        if (full) return
        var size = taken.sumOf { it.text.length }
        if (size == 0) return
        if (total + size > max) {
            full = true
            // A later block that doesn't fit is dropped; an opening block is cut down to fit.
            if (blocks.isNotEmpty()) return
            // No block has been added yet, so total is 0 here. Example: runs "Hello" and "world!!"
            // (12) with max 10 give excess 2, and the last run becomes "world".
            var excess = size - max
            while (excess > 0 && taken.isNotEmpty()) {
                val last = taken.last()
                if (last.text.length <= excess) {
                    excess -= last.text.length
                    taken.removeAt(taken.lastIndex)
                } else {
                    last.text = last.text.dropLast(excess).trimEnd()
                    excess = 0
                }
            }
            size = taken.sumOf { it.text.length }
            // Cutting can leave nothing, and full stays set even then.
            if (size == 0) return
        }
        total += size
        val spans = buildList<NoteSpan> {
            for (run in taken) {
                val previous = lastOrNull()
                // Neighbouring runs of one link join into a single Link, which does not keep bold
                // or italic.
                if (run.url != null && previous is NoteSpan.Link && previous.url == run.url) {
                    set(lastIndex, previous.copy(text = previous.text + run.text))
                } else {
                    add(run.toSpan())
                }
            }
        }
        blocks.add(NoteBlock(withTimes(spans, durationSeconds), wasBullet))
    }

    private fun Run.toSpan(): NoteSpan = when {
        url != null -> NoteSpan.Link(text, url!!)
        else -> NoteSpan.Text(text, bold, italic)
    }
}
