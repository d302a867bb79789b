/*
 * Maps a date to a clamped index within a day-offset range.
 */
@file:JvmName("PlanetDatePickerScrollStateKt")

package com.eltatec.ui.component.main.screen

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.ranges.IntRange

/**
 * For range -30..30, a date 2 days after today gives 32; dates outside the range clamp to 0 or 60.
 */
internal fun dayIndexInRange(date: LocalDate, today: LocalDate, range: IntRange): Int =
  (ChronoUnit.DAYS.between(today, date) - range.first)
    .coerceIn(0, (range.last - range.first).toLong())
    .toInt()
