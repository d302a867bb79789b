/*
 * Pairs a label color, held as an ARGB Long, with a dark-ink flag.
 */
package com.eltatec.ui.component.main.screen

data class PlanetLabelColor(
    val argb: Long,
    val usesDarkInk: Boolean,
)
