package com.talsatix.shared.community

import com.talsatix.shared.sync.SyncAnswer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The post photo exchange: upload answers, checks and the return fragment. */
object PostPhotoPaths {
    const val PICK_PATH = "/community/app/photos"
    const val UPLOAD_PATH = "/api/v2/community/images"
    const val MAX_SLOTS = 4

    /** A photo key is 22 base64url characters. */
    private val KEY_FORMAT = Regex("^[A-Za-z0-9_-]{22}$")

    /** The stored image name is `<32 lowercase hex>-<width>x<height>.webp`. */
    private val IMAGE_PATH = Regex("^/api/uploads/community/\\d{4}/\\d{2}/[0-9a-f]{32}-\\d{1,4}x\\d{1,4}\\.webp$")

    fun validKey(key: String) = KEY_FORMAT.matches(key)

    fun validImagePath(path: String) = IMAGE_PATH.matches(path)

    /** One upload answer, reduced to what the composer waits for. */
    sealed interface Upload {
        data class Done(val path: String) : Upload

        data class Failed(val failure: Failure) : Upload
    }

    /** Why a try failed; [code] is the code carried in the `oc-failed` slot list on return. */
    enum class Failure(val code: String) {
        TYPE("type"),
        SIZE("size"),
        RATE("rate"),
        LIMIT("limit"),
        OFF("off"),
        NET("net"),
    }

    /**
     * Reduce an upload answer to a stored path or a failure. A 2xx answer without a well-formed `url` (under `data`,
     * or at the root) is a [Failure.NET], including a malformed or unexpected `url`.
     */
    fun readUpload(answer: SyncAnswer): Upload {
        if (answer !is SyncAnswer.Http) return Upload.Failed(Failure.NET)
        // The body is parsed before the status check so failed answers can supply their error
        // code. A body that is unparseable or not an object gives a null root.
        val root = runCatching { Json.parseToJsonElement(answer.body) as? JsonObject }.getOrNull()
        if (answer.status !in 200..299) {
            val error = root?.get("error")?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.contentOrNull
            val failure =
                when (answer.status) {
                    413 -> Failure.SIZE
                    415 -> Failure.TYPE
                    // A 429 is LIMIT only with that exact error string. Any other 429 is RATE.
                    429 -> if (error == "IMAGE_PENDING_LIMIT") Failure.LIMIT else Failure.RATE
                    403 -> if (error == "APP_IMAGES_DISABLED") Failure.OFF else Failure.NET
                    else -> Failure.NET
                }
            return Upload.Failed(failure)
        }
        // A `data` object takes precedence. Otherwise the `url` is looked for at the root.
        val body = (root?.get("data") as? JsonObject) ?: root
        val path = body?.get("url")?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.contentOrNull
        return if (path != null && validImagePath(path)) Upload.Done(path) else Upload.Failed(Failure.NET)
    }

    /** Whether [failure] stops the rest of the upload queue. */
    fun stopsQueue(failure: Failure) =
        failure == Failure.RATE || failure == Failure.LIMIT || failure == Failure.OFF || failure == Failure.NET

    /** The fragment grammar: `#oc-photos=<key>[~<path>…][&oc-failed=<code>,…]`. */
    fun fragment(
        key: String,
        paths: List<String>,
        failures: List<Failure> = emptyList(),
    ): String {
        // Paths that pass validImagePath contain no '~', '&' or '#'. For example, key "k", paths
        // ["/a", "/b"] and failures [SIZE, NET] give "#oc-photos=k~/a~/b&oc-failed=size,net".
        val photos = buildString {
            append("#oc-photos=").append(key)
            for (path in paths) append('~').append(path)
        }
        if (failures.isEmpty()) return photos
        return buildString {
            append(photos).append("&oc-failed=")
            failures.forEachIndexed { i, failure ->
                if (i > 0) append(',')
                append(failure.code)
            }
        }
    }

    /** Attach [key] and the stored [paths] (and the [failures] in the same slot order) to [returnUrl]. */
    fun returnUrl(
        returnUrl: String,
        key: String,
        paths: List<String>,
        failures: List<Failure> = emptyList(),
    ): String = returnUrl.substringBefore('#') + fragment(key, paths, failures)
}
