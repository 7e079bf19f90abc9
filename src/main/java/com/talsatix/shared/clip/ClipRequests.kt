package com.talsatix.shared.clip

import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.sync.SyncRequest

/**
 * The pattern is anchored, so uppercase letters, other lengths or path characters are rejected.
 */
private val CLIP_CODE = Regex("^[a-z0-9]{6}$")

/** A soundbite code is lowercase [a-z0-9]{6}; reject anything else before it touches a URL or a cache key. */
fun isClipCode(raw: String): Boolean = CLIP_CODE.matches(raw)

/** Catalog key — `clip.{code}`. */
fun clipKey(code: String): String = "clip.$code"

/** The catalog GET for a clip, or null for an invalid code. */
fun clipRequest(code: String, etag: String?): SyncRequest? =
    if (isClipCode(code)) catalogGet("/api/v2/soundbites/$code", etag) else null
