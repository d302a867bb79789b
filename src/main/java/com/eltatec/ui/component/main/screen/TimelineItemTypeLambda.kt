package com.eltatec.ui.component.main.screen

private class TimelineItemTypeLambda(
    private val items: List<TimelineDisplayRow>,
) : (Int) -> Any? {
    // All rows share one content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        // A null content type for every row lets all rows share one reuse pool.
        return null
    }
}
