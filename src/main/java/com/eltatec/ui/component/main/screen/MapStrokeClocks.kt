/*
 * Maps any key to a stroke effect and its start time, in insertion order.
 */
package com.eltatec.ui.component.main.screen

internal class MapStrokeClocks {
    val clocks = LinkedHashMap<Any, Clock>()

    data class Clock(val effect: MapStrokeEffect, val start: Long)
}
