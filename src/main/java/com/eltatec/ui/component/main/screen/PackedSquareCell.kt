/*
 * Holds one placed code: its x and y position and its fit.
 */
package com.eltatec.ui.component.main.screen

internal data class PackedSquareCell(
    val code: String,
    val x: Int,
    val y: Int,
    val fit: SquarePackingFit,
)
