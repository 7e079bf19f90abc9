/*
 * Fixes the catalogue of car sections, binding each entry to its tab, a short key, a title string
 * and a layout style. Keys repeat across tabs, so an entry is identified by tab and key together,
 * not by key alone.
 */
package com.talsatix.shared.car

enum class CarSectionId(
    val tab: CarTab,
    val key: String,
    val title: CarStr,
    val style: CarStyle,
) {
    /**
     * HOME_CONTINUE and BOOKS_CONTINUE share both the key "continue" and the title string, and
     * differ only in tab.
     */
    HOME_CONTINUE(CarTab.HOME, "continue", CarStr.CAR_SECTION_CONTINUE, CarStyle.LIST),
    HOME_UP_NEXT(CarTab.HOME, "up-next", CarStr.CAR_SECTION_UP_NEXT, CarStyle.LIST),
    HOME_ON_AIR(CarTab.HOME, "on-air", CarStr.CAR_SECTION_ON_AIR, CarStyle.GRID),
    HOME_RECENT(CarTab.HOME, "recent", CarStr.CAR_SECTION_RECENT, CarStyle.GRID),

    /**
     * This is the only section laid out as ROW.
     */
    RADIO_SURF(CarTab.RADIO, "surf", CarStr.CAR_SECTION_SURF, CarStyle.ROW),
    /**
     * The key "favourites" is shared with BOOKS_FAVOURITES, but the two titles differ.
     */
    RADIO_FAVOURITES(CarTab.RADIO, "favourites", CarStr.CAR_SECTION_FAVOURITE_STATIONS, CarStyle.GRID),
    RADIO_NEAR_YOU(CarTab.RADIO, "near-you", CarStr.CAR_SECTION_NEAR_YOU, CarStyle.GRID),
    RADIO_POPULAR(CarTab.RADIO, "popular", CarStr.CAR_SECTION_POPULAR, CarStyle.LIST),
    /**
     * Each tab except HOME has exactly one CATEGORY-styled section.
     */
    RADIO_GENRES(CarTab.RADIO, "genres", CarStr.CAR_SECTION_GENRES, CarStyle.CATEGORY),

    PODCASTS_NEW(CarTab.PODCASTS, "new", CarStr.CAR_SECTION_NEW_EPISODES, CarStyle.LIST),
    PODCASTS_SHOWS(CarTab.PODCASTS, "shows", CarStr.CAR_SECTION_SHOWS, CarStyle.GRID),
    PODCASTS_TOP(CarTab.PODCASTS, "top", CarStr.CAR_SECTION_TOP_SHOWS, CarStyle.GRID),
    PODCASTS_CATEGORIES(CarTab.PODCASTS, "categories", CarStr.CAR_SECTION_CATEGORIES, CarStyle.CATEGORY),
    /**
     * This entry has the same key and title as BOOKS_DOWNLOADED.
     */
    PODCASTS_DOWNLOADED(CarTab.PODCASTS, "downloaded", CarStr.CAR_SECTION_DOWNLOADED, CarStyle.LIST),

    BOOKS_CONTINUE(CarTab.BOOKS, "continue", CarStr.CAR_SECTION_CONTINUE, CarStyle.LIST),
    BOOKS_FAVOURITES(CarTab.BOOKS, "favourites", CarStr.CAR_SECTION_FAVOURITE_BOOKS, CarStyle.GRID),
    BOOKS_POPULAR(CarTab.BOOKS, "popular", CarStr.CAR_SECTION_POPULAR_BOOKS, CarStyle.GRID),
    BOOKS_GENRES(CarTab.BOOKS, "genres", CarStr.CAR_SECTION_GENRES, CarStyle.CATEGORY),
    BOOKS_DOWNLOADED(CarTab.BOOKS, "downloaded", CarStr.CAR_SECTION_DOWNLOADED, CarStyle.LIST),
}
