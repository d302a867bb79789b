/*
 * Decides what the ribbon shows: dragging hides alert and game, alert wins over game, and controls
 * show when wide or when nothing else is shown.
 */
package com.dalbenex.eltatec.ui.component.main.layout

data class NavigationRibbonVisibility(
    val wide: Boolean,
    val dragging: Boolean,
    val alert: Boolean,
    val game: Boolean
) {
    val showsAlert: Boolean
        get() = !dragging && alert

    val showsGame: Boolean
        get() = !dragging && !alert && game

    val showsControls: Boolean
        get() = wide || !dragging && !showsAlert && !showsGame
}
