/*
 * Identifies a rectangle by index, with integer width, height and their product as area.
 */
package com.eltatec.ui.component.main.screen

data class SquarePackingRectangle(
    val index: Int,
    val width: Int,
    val height: Int
) {
    val area: Int get() = width * height
}
