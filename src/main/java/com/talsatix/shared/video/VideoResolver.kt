package com.talsatix.shared.video

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * Finds videos for tracks via the sync transport, with a bounded client-side cache and
 * one in-flight lookup per track.
 *
 * Not found is a first-class answer and is cached; transport failures and slow answers
 * become Retry and are not cached.
 */
class VideoResolver(
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
) {
    private class Kept(val answer: VideoAnswer, val untilMs: Long)

    /**
     * Insertion order doubles as recency order: the first key is the least recently used.
     */
    private val cache = LinkedHashMap<String, Kept>()
    private val waiting = HashMap<String, MutableList<(VideoAnswer) -> Unit>>()

    /**
     * Resolve one track's video. Fresh lookups answer on the main executor; a rejected
     * request or a cache hit answers immediately on the calling thread.
     */
    fun resolve(artist: String?, title: String, onAnswer: (VideoAnswer) -> Unit) {
        val request = trackVideoRequest(artist, title)
        if (request == null) {
            onAnswer(VideoAnswer.NotFound)
            return
        }
        /**
         * Example: artist " The  Band", title "Song " gives "the band - song"; a null artist gives
         * " - song".
         */
        val key = "${artist.orEmpty().trim()} - ${title.trim()}".lowercase().replace(SPACES, " ")
        val now = nowMs()
        // A fresh hit moves to the most-recent end; an expired entry stays dropped
        val cached = cache.remove(key)
        /**
         * An entry expiring exactly now counts as expired.
         */
        if (cached != null && cached.untilMs > now) {
            cache[key] = cached
            onAnswer(cached.answer)
            return
        }
        // Singleflight: one lookup per key in flight; concurrent askers share the answer
        val pending = waiting[key]
        if (pending != null) {
            pending.add(onAnswer)
            return
        }
        waiting[key] = mutableListOf(onAnswer)
        net.execute {
            val answer = try {
                when (val raw = transport.exchange(request)) {
                    // an unreachable server is Retry, never NotFound
                    is SyncAnswer.Http -> parseTrackVideo(raw.status, raw.body)
                    is SyncAnswer.Unreachable -> VideoAnswer.Retry
                }
            } catch (_: Exception) {
                // Failures in exchange or parsing both become Retry.
                VideoAnswer.Retry
            }
            // Measured from before the cache check, so time queued on net counts too.
            val elapsed = nowMs() - now
            val delivered = if (elapsed > DEADLINE_MS) VideoAnswer.Retry else answer
            // One log line per real server lookup; cache and singleflight hits returned earlier
            val outcome = when (delivered) {
                is VideoAnswer.Found -> "found"
                VideoAnswer.NotFound -> "none"
                VideoAnswer.Retry -> "retry"
            }
            main.execute {
                log("video lookup outcome=$outcome ms=$elapsed")
                val ttl = when (delivered) {
                    is VideoAnswer.Found -> FOUND_MS
                    VideoAnswer.NotFound -> NONE_MS
                    VideoAnswer.Retry -> 0L
                }
                if (ttl > 0L) {
                    // Expiry counts from delivery, not from the request.
                    cache[key] = Kept(delivered, nowMs() + ttl)
                    while (cache.size > CAPACITY) cache.remove(cache.keys.first())
                }
                // Removing before invoking means a callback that resolves the same key starts a
                // fresh lookup instead of joining a finished list.
                waiting.remove(key)?.forEach { it(delivered) }
            }
        }
    }

    private companion object {
        const val CAPACITY = 256
        /**
         * 24 hours is 86,400,000 ms.
         */
        const val FOUND_MS = 24L * 60 * 60 * 1000
        const val NONE_MS = 60L * 60 * 1000 // ask again within the hour
        // Answers slower than this are delivered as Retry, so nothing is cached for them
        const val DEADLINE_MS = 12_000L
        val SPACES = Regex("\\s+")
    }
}
