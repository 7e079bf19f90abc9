package com.talsatix.shared.rating

/** The bare song identity: the writable slug, else the resolve inputs. */
data class SongRef(val slug: String?, val artist: String?, val title: String)
