package com.eltatec.ui.component.main.screen

/**
 * Holds the feed's reading position and whether loading is allowed; loading starts enabled.
 */
class SquareFeedLoadGate {
    var readingPosition = SquareReadingPosition(null, 0L)
    var loadEnabled = true
    private var openedGeneration: Long? = null

    /** Lets one page request through per packing generation; a new generation opens it again. */
    fun tryOpen(generation: Long?): Boolean {
        if (!loadEnabled && generation == openedGeneration) return false
        loadEnabled = false
        openedGeneration = generation
        return true
    }
}
