/*
 * Pairs a calendar date with an optional score for one grid day.
 */
package com.eltatec.ui.component.main.screen

import java.time.LocalDate

data class ActivityGridDay(
    val date: LocalDate,
    val score: Double?,
)
