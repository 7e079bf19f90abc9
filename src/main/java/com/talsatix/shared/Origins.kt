package com.talsatix.shared

/** Origin that serves the account API paths. */
const val API_ORIGIN = "https://site.example"
