/*
 * Holds one shared formatter for date-times as year-month-day with 24-hour seconds.
 */
package com.eltatec.ui.component.main.screen

import java.time.format.DateTimeFormatter

internal object StorylineDateScrubberMath {
    val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
}
