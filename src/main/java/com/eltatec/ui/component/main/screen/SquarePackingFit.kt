/*
 * Holds integer width and rows, a natural height and an overflow flag.
 */
package com.eltatec.ui.component.main.screen

data class SquarePackingFit(
    val width: Int,
    val rows: Int,
    val naturalHeight: Float,
    val overflows: Boolean
)
