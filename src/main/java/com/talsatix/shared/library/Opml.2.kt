package com.talsatix.shared.library

/** The public website page for a show. */
fun showPageUrl(slug: String): String = "https://shows.example/podcast/$slug"
