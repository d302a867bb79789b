/*
 * Pairs a timeline presentation row with an optional fold for display.
 */
package com.eltatec.ui.component.main.screen

data class TimelineDisplayRow(
    val row: TimelinePresentationRow,
    val fold: TimelineFold?,
)
