package com.talsatix.shared.sources.radiobrowser

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.sources.rbLocalId

/**
 * Stanice z Radio Browser; [toCatalogStation] ji převádí na `CatalogStation`
 * (id z `rbLocalId`, jinak `rb:` + UUID; žánr = první neprázdný tag).
 */
data class RbStation(
    val uuid: String,
    val name: String,
    val streamUrl: String,
    val homepage: String? = null,
    val logo: String? = null,
    val countryCode: String? = null,
    val country: String? = null,
    val tags: String? = null,
    val codec: String? = null,
    val bitrate: Int? = null,
) {
    /**
     * Example: tags " , jazz,pop" gives genre "jazz", while null or all-blank tags give a null
     * genre. The slug is the bare UUID.
     */
    fun toCatalogStation(): CatalogStation = CatalogStation(
        id = rbLocalId(uuid) ?: "rb:$uuid",
        slug = uuid,
        name = name,
        logo = logo,
        streamUrl = streamUrl,
        codec = codec,
        genre = tags?.split(',')?.map { it.trim() }?.firstOrNull { it.isNotEmpty() },
        country = country,
    )
}
