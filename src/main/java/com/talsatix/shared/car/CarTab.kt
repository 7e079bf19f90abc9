/*
 * Defines the four top-level car tabs, each pairing a key with a title string and an icon.
 */
package com.talsatix.shared.car

enum class CarTab(
    val key: String,
    val title: CarStr,
    val icon: CarIcon,
) {
    HOME("home", CarStr.CAR_TAB_HOME, CarIcon.HOME),
    RADIO("radio", CarStr.CAR_TAB_RADIO, CarIcon.RADIO),
    PODCASTS("podcasts", CarStr.CAR_TAB_PODCASTS, CarIcon.PODCASTS),
    BOOKS("books", CarStr.CAR_TAB_BOOKS, CarIcon.BOOKS);
}
