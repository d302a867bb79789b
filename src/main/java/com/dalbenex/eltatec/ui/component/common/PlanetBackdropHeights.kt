/*
 * Groups three float heights: top, bottom, and bottom beside a column.
 */
package com.dalbenex.eltatec.ui.component.common

data class PlanetBackdropHeights(
    val top: Float,
    val bottom: Float,
    val bottomBesideColumn: Float
)
