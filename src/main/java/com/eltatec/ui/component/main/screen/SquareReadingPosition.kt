/*
 * Pairs an optional page id with a revision number as one value-compared record.
 */
package com.eltatec.ui.component.main.screen

data class SquareReadingPosition(
    val pageId: String?,
    val revision: Long
)
