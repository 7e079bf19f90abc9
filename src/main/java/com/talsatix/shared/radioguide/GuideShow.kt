/*
 * Holds one parsed show from the radio guide, with the stations that air it.
 */
package com.talsatix.shared.radioguide

/**
 * A row missing its id, slug or name is dropped by guideShow.
 */
data class GuideShow(
    val id: String,
    val slug: String,
    val name: String,
    val description: String?,
    val image: String?,
    val hosts: String?,
    val genre: String?,
    val featured: Boolean,
    val place: String?,
    val stations: List<GuideStation>,
)
