/*
 * Turns a key function over index and row into the index-only key lambda a lazy list takes.
 */
package com.eltatec.ui.component.main.screen

internal class TimelineItemKeyLambda(
    private val key: (Int, TimelineDisplayRow) -> Any?,
    private val items: List<TimelineDisplayRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val row = items[index]
        return key(index, row)
    }
}
