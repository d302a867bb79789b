package com.eltatec.ui.component.main.screen

/**
 * Holds the feed's reading position and whether loading is allowed; loading starts enabled.
 */
class SquareFeedLoadGate {
    var readingPosition = SquareReadingPosition(null, 0L)
    var loadEnabled = true
}
