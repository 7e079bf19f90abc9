package com.talsatix.shared.taste

import com.talsatix.shared.catalog.CatalogStation

/** A station to preview, plus the reason it is shown. */
data class PreviewCard(val station: CatalogStation, val reason: Reason?)
