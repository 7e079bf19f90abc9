package com.talsatix.shared

/** Origin that serves the account API paths. */
const val API_ORIGIN = "https://site.example"

/** Origin of the station catalog's manifest, snapshot and changes. */
const val CATALOG_ORIGIN = "https://origin.example"
