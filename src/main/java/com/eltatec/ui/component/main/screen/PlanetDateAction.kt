package com.eltatec.ui.component.main.screen

/** An action on a planet date that an accessibility service can run by its label. */
fun interface PlanetDateAction {
    fun perform()
}
