package com.dalbenex.eltatec.ui.component.main.screen.tree

/** The season outside, by month and hemisphere (SolarThemeController.season). */
enum class RealWorldSeason {
    SPRING,
    SUMMER,
    AUTUMN,
    WINTER,
}
