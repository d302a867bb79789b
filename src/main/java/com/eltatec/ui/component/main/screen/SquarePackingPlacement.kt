/*
 * Puts a rectangle at a column and row position.
 */
package com.eltatec.ui.component.main.screen

data class SquarePackingPlacement(
    val rectangle: SquarePackingRectangle,
    val column: Int,
    val row: Int
)
