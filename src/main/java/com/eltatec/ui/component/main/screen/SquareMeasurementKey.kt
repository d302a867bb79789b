/*
 * Gathers the content, text, width, display, locale, day, time zone and cell values a measurement
 * depends on; as a data class, equal values give equal keys and hash codes.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ContentTime

data class SquareMeasurementKey(
    val code: String,
    val layout: DynamicLayout?,
    val text: String?,
    val nickname: String,
    val width: Float,
    val density: Float,
    val fontScale: Float,
    val locale: String,
    val rightToLeft: Boolean,
    val day: String,
    val timeZone: String,
    val contentTime: ContentTime?,
    val h3Cell: String
)
